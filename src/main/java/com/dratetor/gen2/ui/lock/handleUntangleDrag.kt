package com.dratetor.gen2.ui.lock

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.roundToInt

// Untangle drag loop: grabs the node nearest to the press and moves it with the
// pointer, keeping the initial grab offset and clamping it inside the board margin.
// On release, [UntangleGame.letGo] is told whether the node was moved.
internal suspend fun AwaitPointerEventScope.handleUntangleDrag(
    boardSize: Float,
    game: UntangleGame,
    draggedState: MutableIntState,
) {
    // Presses already consumed elsewhere can still start a grab.
    val grip = awaitFirstDown(requireUnconsumed = false)
    val unit = size.width / boardSize
    if (game.state.done) return
    val node = untangleNearest(game, grip.position, unit, 80f)
    // When no node is picked, the press is left unconsumed.
    if (node < 0) return
    grip.consume()
    // The grab offset in board units keeps the node from jumping under the pointer.
    val gx = game.state.pts[node][0].toFloat() - grip.position.x / unit
    val gy = game.state.pts[node][1].toFloat() - grip.position.y / unit
    var pulled = false
    draggedState.intValue = node
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == grip.id }
        // Only the gripping pointer is tracked; its release or disappearance ends the drag.
        if (change == null || !change.pressed) {
            draggedState.intValue = -1
            game.letGo(pulled)
            return
        }
        val wx =
            (change.position.x / unit + gx)
                .coerceIn(40f, boardSize - 40f)
                .roundToInt()
        val wy =
            (change.position.y / unit + gy)
                .coerceIn(40f, boardSize - 40f)
                .roundToInt()
        game.move(node, wx, wy)
        change.consume()
        pulled = true
    }
}
