package com.dratetor.gen2.ui.lock

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

// Link board gesture loop: hovering previews the cell under the pointer, a press on a
// cell turns it one way (or the other way with the secondary button).
internal suspend fun AwaitPointerEventScope.handleLinkBoardPointer(
    n: Int,
    turn: (Int, Int) -> Unit,
    hoverState: MutableIntState,
    focusRequester: FocusRequester,
) {
    while (true) {
        val event = awaitPointerEvent()
        val p = event.changes.first().position
        // Each cell spans 100 units of t pixels. With width 300 and n = 3, t = 1, and x = 250
        // gives gx = 2.
        val t = size.width / (n * 100f)
        // Cell coordinates, truncated toward zero.
        val gx = (p.x / t / 100f).toInt()
        val gy = (p.y / t / 100f).toInt()
        val cell =
            if (gx in 0 until n && gy in 0 until n) {
                // Row-major cell index; anything outside the grid becomes -1.
                n * gy + gx
            } else {
                -1
            }
        when (event.type) {
            PointerEventType.Move, PointerEventType.Enter -> hoverState.intValue = cell
            PointerEventType.Exit -> hoverState.intValue = -1
            PointerEventType.Press ->
                if (cell >= 0) {
                    runCatching { focusRequester.requestFocus() }
                    turn(cell, if (event.buttons.isSecondaryPressed) -1 else 1)
                    // Consumed only when a cell was hit, so presses outside the grid stay
                    // available to other handlers.
                    event.changes.forEach { it.consume() }
                }

            else -> Unit
        }
    }
}
