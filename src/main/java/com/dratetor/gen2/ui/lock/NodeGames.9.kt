/*
 * Paints a grid board of dots, edges and owned squares onto a Compose DrawScope from a
 * DotsGeometry and a DotsState. Two small setters write a focus index and a focused flag into
 * Compose state holders. drawDotsBoard paints in layers: owner-tinted square fills, the blinking
 * most recent line, placed edges, a keyboard focus highlight, hover and peer markers, then the
 * dots last so they sit on top. It only reads its state, animation and focus holders, so whoever
 * calls it must keep them up to date.
 */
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

/**
 * Stores the edge index that drawDotsBoard outlines as the keyboard focus.
 */
fun setFocus(focus: MutableIntState, value: Int) { focus.intValue = value }

private fun setFocused(focused: MutableState<Boolean>, value: Boolean) { focused.value = value }

/**
 * v is the side length of the square board area; every dot position comes from the local helpers
 * below, so changing spacing there moves fills, lines and markers together.
 */
fun drawDotsBoard(v: Float, geometry: DotsGeometry, state: DotsState, flash: Animatable<Float, AnimationVector1D>, hover: MutableIntState, focused: MutableState<Boolean>, focus: MutableIntState, draw: DrawScope) {
    // Centring offset taken from the width only and reused for y. For example, width 700 and v 400
    // give o = 150, so the first dot is at (200, 200).
    val o = (draw.size.width - v) / 2f
    fun nx(c: Int) = o + 50f + c * 150f
    fun ny(r: Int) = o + 50f + r * 150f
    // Maps a row-major dot index to its centre, with dots 150 apart. With cols 4, n = 6 is row 1,
    // column 2, giving (o + 350, o + 200).
    fun p(n: Int) = Offset(nx(n % geometry.cols), ny(n / geometry.cols))
    // Filled squares, tinted by owner with a soft translucent fill.
    for (i in 0 until geometry.numSquares) {
        val w = state.owner[i]
        if (w == 0) continue
        // Converts a square index, with state.size squares per row, to its top-left dot, with
        // geometry.cols dots per row. With size 3 and cols 4, square 4 (row 1, col 1) maps to dot
        // 5, so its corners are dots 5, 6, 9 and 10.
        val r = (i / state.size) * geometry.cols + i % state.size
        val tl = p(r); val tr = p(r + 1); val bl = p(r + geometry.cols); val br = p(r + geometry.cols + 1)
        val quad = Path().apply { moveTo(tl.x, tl.y); lineTo(tr.x, tr.y); lineTo(br.x, br.y); lineTo(bl.x, bl.y); close() }
        draw.drawPath(quad, color = (if (w == 1) IbisGoldSoft else IbisRedSoft).copy(alpha = 0.5f))
    }
    // The line just drawn blinks.
    val ph = flash.value
    // Blinks only while the flash value is below 2 and last names a valid edge.
    if (ph < 2f && state.last in 0 until geometry.numEdges) {
        val h = geometry.hedge(state.last); val e = h % state.cols; val rr = h / state.cols
        // For ph in [0, 2), alpha works out to 1 − |ph − 1|: 0 at ph 0, fully opaque at ph 1,
        // fading back toward 0 near 2.
        draw.drawLine(
            if (state.owner[h] == 1) IbisGold else IbisRed, p(rr * geometry.cols + e), p(rr * geometry.cols + e + 1),
            strokeWidth = 3.6f, cap = StrokeCap.Round, alpha = (1f - abs(((ph / 2f) % 1f) - 0.5f) * 2f),
        )
    }
    // Placed edges: Ink when drawn, Kelp when confirmed against the answer key.
    for (e in 0 until geometry.numEdges) {
        if (state.drawn[e] == 0) continue
        // A zero entry was skipped above, so only a non-zero drawn value equal to ans(e) turns
        // Kelp.
        val col = if (state.drawn[e] == geometry.ans(e)) IbisKelp else Ink
        if (geometry.isH(e)) {
            // Horizontal edges are row-major with state.cols per row. With state.cols 3, e = 5 is
            // row 1, column 2, joining dots (1,2) and (1,3).
            val h = e; val o2 = h % state.cols; val rr = h / state.cols
            draw.drawLine(col, p(rr * geometry.cols + o2), p(rr * geometry.cols + o2 + 1), strokeWidth = 3.6f, cap = StrokeCap.Round)
        } else {
            // Vertical edges follow the hcount horizontal ones, column-major with state.size per
            // column. With size 3, v2 = 4 is column 1, row 1, joining dots (1,1) and (2,1).
            val v2 = e - geometry.hcount; val c = v2 / state.size; val rr = v2 % state.size
            draw.drawLine(col, p(rr * geometry.cols + c), p((rr + 1) * geometry.cols + c), strokeWidth = 3.6f, cap = StrokeCap.Round)
        }
    }
    // Keyboard focus ring for the highlighted free edge.
    if (focused.value && !state.over && (state.last !in 0 until geometry.numSquares || state.owner[state.last] == 0)
        && focus.intValue in 0 until geometry.numEdges && state.drawn[focus.intValue] == 0
    ) {
        // Reached only when focused, the game isn't over, and the focused edge is free.
        // owner[state.last] is read only after the range check fails to short-circuit, so an
        // out-of-range last never indexes owner.
        val e = focus.intValue
        if (geometry.isH(e)) {
            val h = e; val o2 = h % state.cols; val rr = h / state.cols
            draw.drawLine(
                Ink, p(rr * geometry.cols + o2), p(rr * geometry.cols + o2 + 1),
                strokeWidth = 6f, alpha = 0.4f, cap = StrokeCap.Round,
            )
        } else {
            val v2 = e - geometry.hcount; val c = v2 / state.size; val rr = v2 % state.size
            draw.drawLine(
                Ink, p(rr * geometry.cols + c), p((rr + 1) * geometry.cols + c),
                strokeWidth = 6f, alpha = 0.4f, cap = StrokeCap.Round,
            )
        }
    }
    // A ring marks the dot under the pointer.
    if (hover.intValue >= 0) draw.drawCircle(Ink, radius = 12f, center = p(hover.intValue), style = Stroke(width = 2f), alpha = 0.5f)
    // A Kelp dot marks the peer's dot.
    if (state.peer != -1) draw.drawCircle(IbisKelp, radius = 12f, center = p(state.peer))
    // Dots.
    for (r in 0 until geometry.rows) for (c in 0 until geometry.cols) draw.drawCircle(Ink, radius = 5f, center = p(r * geometry.cols + c))
}
