package com.dratetor.gen2.ui.keys

import androidx.compose.runtime.DisposableEffectResult

/**
 * Take the control off the layer, clear its focus and mark the layer
 * changed so the keys are dealt again.
 */
internal class ControlRemoveOnDispose(
    private val layer: ShortcutLayer,
    private val control: ShortcutControl,
    private val host: ShortcutHost,
) : DisposableEffectResult {
    override fun dispose() {
        // If the control is already gone, remove does nothing, but focus and version are still
        // updated.
        layer.controls.remove(control)
        host.focused(control, false)
        layer.changed()
    }
}
