/*
 * Adapts the add callback into a key-event handler that reports whether it consumed the event.
 */
package com.dratetor.gen2.ui.crud

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Enter / NumPadEnter при нажатии вызывает add и поглощает событие.
internal class FilterAddKeyHandler(
    private val add: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Since && binds tighter than ||, this passes on every key-up event and every non-Enter
        // key, so releasing Enter does not call add again.
        if (event.type != KeyEventType.KeyDown || event.key != Key.Enter && event.key != Key.NumPadEnter) {
            return false
        }
        add()
        return true
    }
}
