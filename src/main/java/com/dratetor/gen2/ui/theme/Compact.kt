package com.dratetor.gen2.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * Компактный режим: плотность уменьшается в [COMPACT_SCALE] раза. RPM-контент
 * держит полный масштаб — [AtWindowDensity] отдаёт ему исходную window-плотность.
 */
const val COMPACT_SCALE = 0.875f

/** Исходный window-[Density]; null до UI-корня. [AtWindowDensity] читает его целиком. */
val LocalWindowDensity: ProvidableCompositionLocal<Density?> = staticCompositionLocalOf { null }

/** Плотность, уменьшенная в [COMPACT_SCALE] раза при [enabled], иначе исходная. */
@Composable
fun compactDensity(enabled: Boolean): Density {
    val d = LocalDensity.current
    // Keyed on the incoming density and the flag, so the same Density instance is reused across
    // recompositions.
    return remember(d, enabled) {
        // Only density shrinks and fontScale is kept, so dp and sp sizes both scale by 0.875; for
        // example, density 2.0 becomes 1.75.
        if (enabled) Density(d.density * COMPACT_SCALE, d.fontScale) else d
    }
}

/** Эскейп из компактного масштабирования для RPM-содержимого ([LocalWindowDensity]); до корня — no-op. */
@Composable
fun AtWindowDensity(content: @Composable () -> Unit) {
    val window = LocalWindowDensity.current
    // Before the root provides a window density, content keeps the current density unchanged.
    if (window == null) content()
    else CompositionLocalProvider(LocalDensity provides window, content= content)
}
