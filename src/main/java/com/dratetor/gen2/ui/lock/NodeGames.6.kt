package com.dratetor.gen2.ui.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.theme.ThemeTokens

// Board content: a bordered, rounded square sized to the smaller of the
// available width and the given height.
@Composable
private fun BoxWithConstraintsScope.boardBoxContent(
    tall: Dp,
    tokens: ThemeTokens,
    content: @Composable () -> Unit
) {
    // Taking the smaller side keeps the square inside the width; for example, 300dp wide with tall
    // 360dp gives 300dp.
    val side = if (maxWidth < tall) maxWidth else tall
    Box(
        modifier = Modifier
            .size(side)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.03f))
            .border(1.dp, tokens.divider, RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.TopStart
    ) { content() }
}

// Pulse scale: swell to ~1.30 by 40%, then settle to 1.0 by 100%.
private fun blip(t: Float): Float = when {
    // Out-of-range t rests at scale 1, which matches both ends of the curve.
    t <= 0f -> 1f
    t >= 1f -> 1f
    // Both branches give 1.30 at t = 0.40, so the curve has no jump; for example, t = 0.20 gives
    // 1.15 and t = 0.70 gives 1.15.
    t < 0.40f -> 1f + (t / 0.40f) * 0.30f
    else -> 1.30f - ((t - 0.40f) / 0.60f) * 0.30f
}
