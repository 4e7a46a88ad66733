package com.dratetor.gen2.ui.scout

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handler for the name dialog: Enter or NumPad-Enter on key-down submits
 * and consumes the event, any other key is passed on.
 *
 * @param submit Called when the dialog is submitted from the keyboard
 */
internal class EnterKeySubmitHandler(private val submit: () -> Unit) : (KeyEvent) -> Boolean {
    /**
     * Only key-down counts, so the matching key-up doesn't submit a second time.
     */
    override fun invoke(
        event: KeyEvent
    ): Boolean = if ((event.key == Key.Enter || event.key == Key.NumPadEnter) &&
        event.type == KeyEventType.KeyDown
    ) {
        submit()
        true
    } else {
        // Returning false lets other handlers and the text field get the key.
        false
    }
}
