package com.dratetor.gen2.ui.lock

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

// Dots board gesture loop: hovering previews the edge under the pointer, and a press
// on an edge plays it for player 1 when it is that player's turn.
internal suspend fun AwaitPointerEventScope.handleDotsBoardPointer(
    boardSize: Float,
    game: DotsGame,
    geometry: DotsGeometry,
    hoverState: MutableIntState,
    focusRequester: FocusRequester,
    focusState: MutableIntState,
) {
    while (true) {
        val event = awaitPointerEvent()
        // Only the first pointer's position is used; other touches are ignored.
        val position = event.changes.first().position
        // Pixels per board unit turn the position into board coordinates; a negative edge means
        // none is under the pointer.
        val edge = geometry.edgeAt(position, size.width / boardSize)
        when (event.type) {
            PointerEventType.Move, PointerEventType.Enter -> hoverState.intValue = edge
            PointerEventType.Exit -> hoverState.intValue = -1
            PointerEventType.Press -> {
                // A failing focus request is swallowed so the press is still handled.
                runCatching { focusRequester.requestFocus() }
                // Presses off any edge, or outside player 1's turn, only take focus.
                if (edge >= 0 && game.state.turn == 1) {
                    focusState.intValue = edge
                    game.play(edge, 1)
                }
            }
            else -> Unit
        }
    }
}
