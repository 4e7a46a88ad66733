package com.dratetor.gen2.ui.lock

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Mouse hover marks the endpoint nearest the pointer; leaving the board
 * clears it. Events are only observed, never consumed.
 */

private fun setHover(hover: MutableIntState, i: Int) {
    hover.intValue = i
}

internal suspend fun AwaitPointerEventScope.trackHover(
    boardSize: Float, game: UntangleGame, hover: MutableIntState,
) {
    // Runs until the enclosing pointer-input coroutine is cancelled.
    while (true) {
        val e = awaitPointerEvent()
        when (e.type) {
            PointerEventType.Move, PointerEventType.Enter -> {
                val at = e.changes.first().position
                // Pointer position is scaled by size.width / boardSize before finding the nearest
                // endpoint within 60.
                setHover(hover, untangleNearest(game, at, size.width / boardSize, 60f))
            }
            // -1 means no endpoint is hovered.
            PointerEventType.Exit -> setHover(hover, -1)
            else -> {}
        }
    }
}
