package com.dratetor.gen2.ui.keys

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.KeyEvent

/** Passes key events to the host for this layer. The callback it hands over
 *  clears focus, leaves the text box and takes focus back. */
internal class KeyTakeFocus(
    private val host: ShortcutHost,
    private val layer: ShortcutLayer,
    private val focusManager: FocusManager,
    private val takeFocus: () -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * The callback runs only if the host calls it. It clears focus first, leaves the text box,
     * then takes focus back last.
     */
    override fun invoke(event: KeyEvent) = host.onKey(event, layer) {
        focusManager.clearFocus()
        host.leaveTextBox()
        takeFocus()
    }
}
