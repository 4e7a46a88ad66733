package com.dratetor.gen2.ui.lock

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Three slowly drifting lights behind the lock card, drawn as radial gradients. */
@Composable
fun Lights() {
  val t = rememberInfiniteTransition()
  // The differing periods and start offsets keep the three orbs out of step. Reverse swings each
  // one back and forth instead of jumping.
  val a by
    t.animateFloat(0f, 1f, infiniteRepeatable(tween(22_000, easing = LinearEasing), RepeatMode.Reverse))
  val b by
    t.animateFloat(0f, 1f, infiniteRepeatable(tween(27_000, easing = LinearEasing), RepeatMode.Reverse, StartOffset(9_000)))
  val c by
    t.animateFloat(0f, 1f, infiniteRepeatable(tween(31_000, easing = LinearEasing), RepeatMode.Reverse, StartOffset(17_000)))

  Canvas(Modifier.fillMaxSize()) {
    drawOrb(-200f, -240f, 640f, Color(0x4D6366F1), a) // 30% alpha, top-left
    // Positions are in dp because drawOrb multiplies by density, so pixel sizes are divided back
    // here. The left edge at width − 360 leaves 240 dp of the 600 dp orb past the right edge.
    drawOrb(size.width / density - 600f + 240f, size.height / density * 0.2f, 600f, Color(0x33D946EF), b) // 20% alpha
    // The top at height − 260 leaves half of the 520 dp orb below the bottom edge.
    drawOrb(size.width / density * 0.2f, size.height / density - 520f + 260f, 520f, Color(0x2406B6D4), c) // 14% alpha
  }
}

private fun DrawScope.drawOrb(
  left: Float,
  top: Float,
  diameter: Float,
  color: Color,
  amount: Float,
) {
  // Smoothstep slows the drift at both ends. For example, 0.25 gives 0.15625 and 0.5 stays 0.5.
  val eased = amount * amount * (3 - 2 * amount) // smoothstep
  // The orb grows by up to 10% at the far end of its swing, so 640 dp reaches 704 dp.
  val sizePx = diameter * density * (1f + 0.1f * eased)
  // The orb drifts up to 48 dp right and 36 dp down. Its center is the top-left corner plus half
  // the current size.
  val center =
    Offset(
      left * density + 48f * density * eased + sizePx / 2f,
      top * density + 36f * density * eased + sizePx / 2f,
    )
  drawCircle(
    brush = Brush.radialGradient(listOf(color, Color.Transparent), center = center, radius = sizePx / 2f * 0.65f / 0.65f),
    radius = sizePx / 2f,
    center = center,
  )
}
