package com.dratetor.gen2.ui.lock

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.delay
import kotlin.math.abs

/* ---------- Dots and Links ---------- */

@Composable
private fun DotsBoard(game: DotsGame) {
    val s = game.state
    val geo = game.geometry
    // Side of the drawn board: dots are 150 apart with a 50 margin on each side. For b = 3 this is
    // 550.
    val v = (s.b * 150 + 100).toFloat()
    // Keyed on geo, so hover and focus reset to -1 when the geometry changes.
    val hover = remember(geo) { mutableIntStateOf(-1) }
    val focus = remember(geo) { mutableIntStateOf(-1) }
    val focused = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val flash = remember { Animatable(0f) }
    // The computer answers after a short pause when it is its turn.
    LaunchedEffect(s) {
        if (s.turn != 2) return@LaunchedEffect
        // The computer waits 700 ms when no square is owned yet, 420 ms when game.again is set,
        // and 650 ms otherwise.
        delay(if (s.owner.none { it != 0 }) 700L else if (game.again) 420L else 650L)
        // Plays only if the state is still the one this effect was launched for, so a move made
        // while waiting is never answered by a stale choice.
        if (game.state == s) game.play(DotsRules.choose(geo, s), 2)
    }
    // Restart the blink of the last line on every move.
    LaunchedEffect(s.last, s.owner) {
        if (s.last >= 0) {
            flash.snapTo(0f)
            flash.animateTo(2f, tween(1800, easing = LinearEasing))
        }
    }
    val free = s.owner.indices.filter { s.owner[it] == 0 }
    Canvas(
        Modifier.fillMaxSize()
            .semantics { contentDescription = "Dots and Links board, " + s.b + " by " + s.b + " squares. " + game.status }
            .focusRequester(focusRequester)
            .onFocusChanged { setFocused(focused, it.isFocused) }
            .focusable()
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown || free.isEmpty()) return@onKeyEvent false
                // indexOf gives -1 when the focus is not on a free edge. Right then moves to
                // free[0], and left also lands on free[0] through the at >= 0 check.
                val at = free.indexOf(readFocus(focus))
                when (event.key) {
                    Key.DirectionRight, Key.DirectionDown -> setFocus(focus, free[(at + 1).mod(free.size)])
                    // mod keeps the index non-negative, so moving left from the first free edge
                    // wraps to the last one.
                    Key.DirectionLeft, Key.DirectionUp -> setFocus(focus, free[(if (at >= 0) at - 1 else 0).mod(free.size)])
                    // Enter or Space plays only on the player's turn and only on an edge that is
                    // still free.
                    Key.Enter, Key.Spacebar -> if (s.turn == 1 && readFocus(focus) in free) game.play(readFocus(focus), 1)
                    else -> return@onKeyEvent false
                }
                // Any handled arrow or confirm key is consumed.
                true
            }
            .pointerInput(geo) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        // Events that carry no pointer change are skipped.
                        val position = event.changes.firstOrNull()?.position ?: continue
                        // The same origin, taken from the width, offsets both x and y.
                        val origin = (size.width - v) / 2f
                        // Dot n sits in column n % cols and row n / cols.
                        fun dot(n: Int) = Offset(origin + 50f + n % geo.cols * 150f, origin + 50f + n / geo.cols * 150f)
                        // The dot nearest the pointer.
                        hover.intValue = (0 until geo.rows * geo.cols).minByOrNull { (dot(it) - position).getDistance() } ?: -1
                        if (event.type == PointerEventType.Press) {
                            focusRequester.requestFocus()
                            val state = game.state
                            fun ends(e: Int): Pair<Offset, Offset> = if (geo.isH(e)) {
                                val r = e / state.cols; val c = e % state.cols
                                dot(r * geo.cols + c) to dot(r * geo.cols + c + 1)
                            } else {
                                // Vertical edges come after the hcount horizontal ones and are
                                // numbered column by column. With size 3, k = 4 gives column 1,
                                // row 1.
                                val k = e - geo.hcount; val c = k / state.size; val r = k % state.size
                                dot(r * geo.cols + c) to dot((r + 1) * geo.cols + c)
                            }
                            // The free edge whose middle lies nearest the pointer.
                            val edge = state.owner.indices.filter { state.owner[it] == 0 }.minByOrNull {
                                val (a, b) = ends(it)
                                ((a + b) / 2f - position).getDistance()
                            }
                            if (edge != null) {
                                // The tapped edge gets focus even when it is not the player's
                                // turn. The move itself is made only on turn 1.
                                setFocus(focus, edge)
                                if (state.turn == 1) game.play(edge, 1)
                            }
                        }
                    }
                }
            }
    ) { drawDotsBoard(v, geo, s, flash, hover, focused, focus, this) }
}

private fun readFocus(focus: MutableIntState): Int = focus.intValue

fun setFocus(focus: MutableIntState, value: Int) { focus.intValue = value }

private fun setFocused(focused: MutableState<Boolean>, value: Boolean) { focused.value = value }

fun drawDotsBoard(v: Float, geometry: DotsGeometry, state: DotsState, flash: Animatable<Float, AnimationVector1D>, hover: MutableIntState, focused: MutableState<Boolean>, focus: MutableIntState, draw: DrawScope) {
    val o = (draw.size.width - v) / 2f
    fun nx(c: Int) = o + 50f + c * 150f
    fun ny(r: Int) = o + 50f + r * 150f
    fun p(n: Int) = Offset(nx(n % geometry.cols), ny(n / geometry.cols))
    // Filled squares, tinted by owner with a soft translucent fill.
    for (i in 0 until geometry.numSquares) {
        val w = state.owner[i]
        if (w == 0) continue
        // Turns square index i into the dot at its top-left corner. With size 3 and cols 4, square
        // 4 is row 1, column 1, which is dot 5.
        val r = (i / state.size) * geometry.cols + i % state.size
        val tl = p(r); val tr = p(r + 1); val bl = p(r + geometry.cols); val br = p(r + geometry.cols + 1)
        val quad = Path().apply { moveTo(tl.x, tl.y); lineTo(tr.x, tr.y); lineTo(br.x, br.y); lineTo(bl.x, bl.y); close() }
        draw.drawPath(quad, color = (if (w == 1) IbisGoldSoft else IbisRedSoft).copy(alpha = 0.5f))
    }
    // The line just drawn blinks.
    val ph = flash.value
    // The blink runs while ph is in [0, 2). The bracketed factor is 0 at ph = 0, reaches 1 at ph =
    // 1 and returns to 0 at ph = 2.
    if (ph < 2f && state.last in 0 until geometry.numEdges) {
        val h = geometry.hedge(state.last); val e = h % state.cols; val rr = h / state.cols
        draw.drawLine(
            if (state.owner[h] == 1) IbisGold else IbisRed, p(rr * geometry.cols + e), p(rr * geometry.cols + e + 1),
            strokeWidth = 3.6f, cap = StrokeCap.Round, alpha = 255f * (1f - abs(((ph / 2f) % 1f) - 0.5f) * 2f),
        )
    }
    // Placed edges: Ink when drawn, Kelp when confirmed against the answer key.
    for (e in 0 until geometry.numEdges) {
        if (state.drawn[e] == 0) continue
        // An edge turns Kelp only when its drawn value equals geometry.ans(e).
        val col = if (state.drawn[e] == geometry.ans(e)) IbisKelp else Ink
        if (geometry.isH(e)) {
            val h = e; val o2 = h % state.cols; val rr = h / state.cols
            draw.drawLine(col, p(rr * geometry.cols + o2), p(rr * geometry.cols + o2 + 1), strokeWidth = 3.6f, cap = StrokeCap.Round)
        } else {
            val v2 = e - geometry.hcount; val c = v2 / state.size; val rr = v2 % state.size
            draw.drawLine(col, p(rr * geometry.cols + c), p((rr + 1) * geometry.cols + c), strokeWidth = 3.6f, cap = StrokeCap.Round)
        }
    }
    // Keyboard focus ring for the highlighted free edge.
    if (focused.value && !state.over && state.owner[state.last] == 0
        && focus.intValue in 0 until geometry.numEdges && state.drawn[focus.intValue] == 0
    ) {
        val e = focus.intValue
        if (geometry.isH(e)) {
            val h = e; val o2 = h % state.cols; val rr = h / state.cols
            draw.drawLine(
                Ink, p(rr * geometry.cols + o2), p(rr * geometry.cols + o2 + 1),
                strokeWidth = 6f, alpha = 102f, cap = StrokeCap.Round,
            )
        } else {
            val v2 = e - geometry.hcount; val c = v2 / state.size; val rr = v2 % state.size
            draw.drawLine(
                Ink, p(rr * geometry.cols + c), p((rr + 1) * geometry.cols + c),
                strokeWidth = 6f, alpha = 102f, cap = StrokeCap.Round,
            )
        }
    }
    // A ring marks the dot under the pointer.
    if (hover.intValue >= 0) draw.drawCircle(Ink, radius = 12f, center = p(hover.intValue), style = Stroke(width = 2f), alpha = 128f)
    // A Kelp dot marks the peer's dot.
    if (state.peer != -1) draw.drawCircle(IbisKelp, radius = 12f, center = p(state.peer))
    // Dots.
    for (r in 0 until geometry.rows) for (c in 0 until geometry.cols) draw.drawCircle(Ink, radius = 5f, center = p(r * geometry.cols + c))
}
