package com.dratetor.gen2.ui.keys

import androidx.compose.runtime.DisposableEffectResult

/** A field cannot keep focus after it is gone. */
internal class FocusOffOnDispose(
    private val host: ShortcutHost,
    private val control: ShortcutControl,
) : DisposableEffectResult {
    /**
     * Only focus is dropped; the control stays registered on the layer.
     */
    override fun dispose() = host.focused(control, false)
}
