package com.dratetor.gen2.ui.lock

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.abs

private val AMBER = Color(0xFFF59E0B)

/** Index of the first edge whose hit zone contains the tap, or -1 if none.
 *  The tap is divided by [unit] so the zones are in board units. */
private fun DotsGeometry.dotsEdgeAt(at: Offset, unit: Float): Int {
    // Zones run ±32 units across the edge and leave 16 units clear at each dot, so ax ≤ bx and ay
    // ≤ by are assumed.
    val px = at.x / unit
    val py = at.y / unit
    return edges.indexOfFirst { e ->
        val horiz = e.ay == e.by
        if (horiz) px >= e.ax + 16 && px <= e.bx - 16 && py >= e.ay - 32 && py <= e.ay + 32
        else px >= e.ax - 32 && px <= e.ax + 32 && py >= e.ay + 16 && py <= e.by - 16
    }
}

/** Draws the dots board: claimed boxes, open and claimed edges, then the node grid. */
private fun dotsBoardDraw(
    unit: Float,
    geo: DotsGeometry,
    state: DotsState,
    flash: Animatable<Float, *>,
    hover: MutableIntState,
    focused: MutableState<Boolean>,
    focus: MutableIntState,
): DrawScope.() -> Unit = {
        val u = size.width / unit
        val grad = Brush.verticalGradient(
            listOf(brand(0f), brand(1f)),
            startY = 0f, endY = size.height)

        // boxes
        for (bi in geo.boxes.indices) {
            // Boxes are row-major, b per row, on a 150-unit grid from 50; with b=3, box 5 is row
            // 1, col 2, at (350, 200).
            val r = bi / state.b
            val c = bi % state.b
            val x = 50f + c * 150f
            val y = 50f + r * 150f
            val own = state.box[bi]
            // The 12-unit inset leaves a 126-unit fill inside each 150-unit cell.
            if (own == 1) drawRoundRect(Color(0x2E8B5CF6),
                Offset((x + 12) * u, (y + 12) * u),
                Size(126 * u, 126 * u),
                CornerRadius(16 * u))
            else if (own == 2) drawRoundRect(Color(0x29F59E0B),
                Offset((x + 12) * u, (y + 12) * u),
                Size(126 * u, 126 * u),
                CornerRadius(16 * u))
            val cx = (x + 75f) * u
            val cy = (y + 75f) * u
            if (own == 1) drawCircle(brush = grad, radius = 19 * u, center = Offset(cx, cy))
            else if (own == 2) drawCircle(color = AMBER, radius = 16 * u, center = Offset(cx, cy),
                style = Stroke(7 * u))
        }
        // edges
        geo.edges.forEachIndexed { ei, e ->
            val horiz = e.ay == e.by
            val owner = state.owner[ei]
            if (owner == 0) {
                // Hover or keyboard focus highlights an open edge only while turn is 1.
                val hot = (hover.intValue == ei || (focused.value && focus.intValue == ei)) &&
                        state.turn == 1
                drawLine(
                    color = Color(0xFF818CF8).copy(alpha = if (hot) 0.85f else 0.30f),
                    start = if (horiz) Offset((e.ax + 34) * u, e.ay * u)
                    else Offset(e.ax * u, (e.ay + 34) * u),
                    end = if (horiz) Offset((e.bx - 34) * u, e.by * u)
                    else Offset(e.bx * u, (e.by - 34) * u),
                    strokeWidth = 9 * u,
                    cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(0.1f * u, 22 * u)))
            } else {
                // The last claimed edge pulses: the fractional part of flash makes a triangle
                // wave, 0 at phase 0, 1 at phase 0.5, back to 0 at phase 1.
                val pulse = if (ei == state.last) (1f - abs((flash.value % 1f) - 0.5f) * 2f) else 0f
                // Stroke width runs from 13 board units at rest to 22 at the pulse peak.
                val len = (13f + 9f * pulse) * u
                val a = Offset(e.ax * u, e.ay * u)
                val b = Offset(e.bx * u, e.by * u)
                if (owner == 1) drawLine(grad, a, b, strokeWidth = len, cap = StrokeCap.Round)
                else drawLine(AMBER, a, b, strokeWidth = len, cap = StrokeCap.Round)
            }
        }
        // dots
        for (r in 0..state.b) {
            // A board of b boxes per side has b+1 dots per side.
            for (c in 0..state.b) {
                drawCircle(grad, 15 * u, Offset((50f + c * 150f) * u, (50f + r * 150f) * u))
            }
        }
    }
