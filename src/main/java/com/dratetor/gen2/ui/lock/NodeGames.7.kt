package com.dratetor.gen2.ui.lock

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun focusOf(focus: MutableIntState) = focus.intValue

private fun setFocus(focus: MutableIntState, value: Int) {
    focus.intValue = value
}

private fun isFocused(focused: MutableState<Boolean>) = focused.value

private fun setFocused(focused: MutableState<Boolean>, value: Boolean) {
    focused.value = value
}

private val unlit = Color(0xFF334155)

private fun hoverOf(hover: MutableIntState) = hover.intValue

private fun setHover(hover: MutableIntState, value: Int) {
    hover.intValue = value
}

private fun onTileRotate(
    game: LinkGame,
    targets: FloatArray,
    scope: CoroutineScope,
    focus: MutableIntState,
    angles: List<Animatable<Float, AnimationVector1D>>,
    i: Int,
    dir: Int,
) {
    // Focus follows the tapped tile even when the rotation is refused.
    setFocus(focus, i)
    if (game.rotate(i, dir)) {
        // Targets accumulate rather than wrap at 360, so every turn animates in dir's direction,
        // and quick repeated turns stack on the pending target instead of the half-finished angle.
        targets[i] += dir * 90f
        scope.launch { angles[i].animateTo(targets[i]) }
    }
}

private fun describeBoard(n: Int, game: LinkGame, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Link board, $n by $n tiles. ${game.status}"
}

private fun drawBoard(
    n: Int,
    analysis: LinkAnalysis,
    light: Color,
    angles: List<Animatable<Float, AnimationVector1D>>,
    hover: MutableIntState,
    focused: MutableState<Boolean>,
    focus: MutableIntState,
    s: LinkState,
    blips: Animatable<Float, AnimationVector1D>,
    deepest: Int,
    canvas: DrawScope,
) = with(canvas) {
    // Each tile is laid out on a 100-unit grid scaled to the canvas width.
    val sc = size.width / (n * 100f)
    fun tile(i: Int, block: DrawScope.() -> Unit) {
        // Row-major index: with n 4, tile 5 sits at column 1, row 1.
        val tx = (i % n) * 100 * sc
        val ty = (i / n) * 100 * sc
        translate(tx, ty, block)
    }
    for (i in 0 until n * n) {
        val dim = !analysis.lit[i]
        val cu = if (dim) unlit else brand((i / n + 0.5f) / n)
        val radius = 16 * sc
        tile(i) {
            drawRoundRect(
                if (hoverOf(hover) == i) Color.White.copy(alpha = 0.09f) else Color.White.copy(alpha = 0.05f),
                topLeft = Offset(3 * sc, 3 * sc),
                size = Size(94 * sc, 94 * sc),
                cornerRadius = CornerRadius(radius),
            )
            val focusRing = isFocused(focused) && focusOf(focus) == i
            drawRoundRect(
                if (focusRing) light else Color.White.copy(alpha = 0.06f),
                topLeft = Offset(3 * sc, 3 * sc),
                size = Size(94 * sc, 94 * sc),
                cornerRadius = CornerRadius(radius),
                style = Stroke(if (focusRing) 4 * sc else 1.5f * sc),
            )
            val c = Offset(50 * sc, 50 * sc)
            // Only arms and nodes rotate; the background and focus ring stay upright.
            withTransform({ rotate(angles[i].value, pivot = c) }) {
                // Component arms.
                val m = s.base[i]
                for (d in 0 until 4) {
                    // Bit d of the mask means an arm towards LinkRules.D[d], drawn from the centre
                    // to that tile edge.
                    if (m and (1 shl d) != 0) {
                        val (ex, ey) = LinkRules.D[d]
                        drawLine(
                            cu,
                            c,
                            Offset((ex * 50 + 50) * sc, (ey * 50 + 50) * sc),
                            16 * sc,
                        )
                    }
                }
                // Once solved, tiles pop one after another by their depth.
                val pop = if (s.done) {
                    // Tile i starts its pop when the shared clock reaches depth*70 of a span of
                    // deepest*70+600 units, and its argument climbs 0 to 1 over the next 600. With
                    // deepest 3, blips 0.5 and depth 2, that is (405 - 140) / 600 ≈ 0.44.
                    blip(
                        (blips.value * (deepest * 70 + 600) - analysis.depth[i] * 70) /
                            600f,
                    )
                } else 1f
                if (i == LinkRules.hubOf(n)) {
                    drawCircle(cu.copy(alpha = 0.7f), 33 * sc * pop, c, style = Stroke(3 * sc))
                    drawCircle(cu, 24 * sc * pop, c)
                } else if (LinkRules.count(m) == 1) {
                    drawCircle(cu, 18 * sc * pop, c)
                } else {
                    // Tiles with two or more arms keep a fixed dot that ignores pop.
                    drawCircle(cu, 8 * sc, c)
                }
            }
        }
    }
}
