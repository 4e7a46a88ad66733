/*
 * Wraps an ImageVector.Builder so icons are added as SVG path data; circle calls ellipse, which
 * emits two arcs through path, where round caps and joins are set.
 */
package com.dratetor.gen2.ui.menu

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes

/** Path-drawing DSL over an [ImageVector.Builder] for Lucide-style icons. */
class LucideBuilder(private val builder: ImageVector.Builder) {
    /**
     * A zero or negative stroke omits the outline, so by default a path is an unfilled 2-unit
     * line.
     */
    fun path(d: String, fill: Boolean = false, fillAlpha: Float = 1f, stroke: Float = 2f) {
        builder.addPath(
            pathData = addPathNodes(d),
            fill = if (fill) SolidColor(Color.Black) else null,
            fillAlpha = fillAlpha,
            stroke = if (stroke > 0f) SolidColor(Color.Black) else null,
            strokeLineWidth = stroke,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }
    fun circle(cx: Float, cy: Float, r: Float, fill: Boolean = false) =
        ellipse(cx, cy, r, r, fill)
    /**
     * For cx=12, rx=4 it moves to 8, arcs +8 to 16, then arcs -8 back, and filled shapes get no
     * stroke.
     */
    fun ellipse(cx: Float, cy: Float, rx: Float, ry: Float, fill: Boolean = false) =
        path(
            "M${cx - rx} ${cy} a$rx $ry 0 1 0 ${2 * rx} 0 a$rx $ry 0 1 0 ${-2 * rx} 0",
            fill, stroke = if (fill) 0f else 2f,
        )
}
