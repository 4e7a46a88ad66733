package com.dratetor.gen2.ui.lock

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.dratetor.gen2.ui.theme.LocalAppTheme
import kotlin.math.hypot

private val UNLIT = Color(0xFF334155)

/** Board for the untangle game: drag nodes to move them. */
@Composable
private fun UntangleBoard(game: UntangleGame) {
    val s = game.state
    val page = LocalAppTheme.current.tokens.bgDefault
    val (hit) = game.crossings
    // Keying on s.edges resets drag and hover state when a new puzzle arrives.
    var dragged by remember(s.edges) { mutableIntStateOf(-1) }
    var hover by remember(s.edges) { mutableIntStateOf(-1) } // the node under the cursor
    // Runs once the puzzle is solved; drives the node blip.
    val solved = remember(s.edges) { Animatable(if (s.done) 1f else 0f) }
    // Animation runs only on the move to solved. A board that starts solved is already at 1, so it
    // does not replay.
    LaunchedEffect(s.done) {
        if (s.done && solved.value < 1f) solved.animateTo(1f, tween(600, easing = LinearEasing))
    }
    // Points live in a board space 1000 units wide, and one unit is size.width / v pixels. On a
    // 500 px canvas a unit is 0.5 px, so a touch at x = 250 maps to board x = 500.
    val v = 1000f

    /** Nearest node center to a touch, within [within] of the board's unit scale; -1 if none. */
    fun nearest(game: UntangleGame, at: Offset, unit: Float, within: Float): Int {
        var best = -1
        var bd = within
        for (k in game.state.pts.indices) {
            val p = game.state.pts[k]
            val d = hypot(p[0] - at.x / unit, p[1] - at.y / unit)
            if (d < bd) { bd = d; best = k }
        }
        return best
    }

    Canvas(
        Modifier
            .fillMaxSize()
            .semantics { contentDescription = "Untangle board, ${s.n} nodes. ${game.status}" }
            .pointerInput(s.edges) {
                awaitEachGesture {
                    // The press is taken even if another handler consumed it.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    // The 64-unit radius scales with the canvas, so it is 64 px at 1000 px wide
                    // and 32 px at 500 px. A press away from every node starts no drag.
                    val i = nearest(game, down.position, size.width / v, within = 64f)
                    if (i < 0) return@awaitEachGesture
                    dragged = i
                    val off = Offset(game.state.pts[i][0] * v, game.state.pts[i][1] * v) -
                        Offset(down.position.x * v / size.width, down.position.y * v / size.width)
                    drag(down.id) { c -> c.consume(); game.move(i, (c.position / size.width.toFloat()) * v + off) }
                    // Runs once the pointer lifts or the drag is cancelled.
                    dragged = -1
                }
            }
            .pointerInput(s.edges) {
                awaitPointerEventScope {
                    while (true) {
                        val e = awaitPointerEvent()
                        val c = e.changes.firstOrNull() ?: continue
                        // Press and release events keep the current hover.
                        hover = when (e.type) {
                            PointerEventType.Enter, PointerEventType.Move ->
                                nearest(game, c.position, size.width / v, within = 64f)
                            PointerEventType.Exit -> -1
                            else -> hover
                        }
                    }
                }
            }
    ) {
        val u = size.width / v
        val grad = Brush.verticalGradient(listOf(brand(0f), brand(1f)), endY = size.height)
        s.edges.forEachIndexed { k, (a, b) ->
            val from = Offset(s.pts[a][0] * u, s.pts[a][1] * u)
            val to = Offset(s.pts[b][0] * u, s.pts[b][1] * u)
            // Edges flagged in hit, which is indexed like edges, are drawn unlit.
            if (hit[k]) drawLine(UNLIT, from, to, strokeWidth = 7f * u, cap = StrokeCap.Round)
            else drawLine(grad, from, to, strokeWidth = 7f * u, cap = StrokeCap.Round)
        }

        // Nodes paint last (over the lines), with the dragged node on top.
        for (k in s.pts.indices.sortedBy { if (it == dragged) 1 else 0 }) {
            val p = Offset(s.pts[k][0] * u, s.pts[k][1] * u)
            if (k == hover || k == dragged) drawCircle(Color(0x33818CF8), radius = 46f * u, center = p)
            val r = 26f * u * blip(solved.value)
            drawCircle(grad, radius = r, center = p)
            // A page-coloured ring separates each node from the lines beneath it.
            drawCircle(page, radius = r, center = p, style = Stroke(width = 6f * u))
        }
    }
}
