package com.dratetor.gen2.ui.scout

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Runs [add] when Enter or numpad Enter goes down, and reports the event as handled.
 */
private class EnterKeyListener(
    private val add: () -> Unit,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean = when {
        (event.key == Key.Enter || event.key == Key.NumPadEnter) && event.type == KeyEventType.KeyDown -> {
            add()
            true
        }
        else -> false
    }
}
