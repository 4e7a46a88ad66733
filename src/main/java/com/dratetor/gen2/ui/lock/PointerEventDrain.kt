package com.dratetor.gen2.ui.lock

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Wait for pointer events at this surface, one after another, without end. */
suspend fun AwaitPointerEventScope.drainPointerEvents() {
    // Loops forever and awaits events without consuming them; only cancelling the calling
    // coroutine ends it.
    while (true) {
        awaitPointerEvent()
    }
}
