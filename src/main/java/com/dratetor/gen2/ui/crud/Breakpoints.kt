package com.dratetor.gen2.ui.crud

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Width breakpoints for adapting the layout. */
val SmallWidth: Dp = 600.dp
val MediumWidth: Dp = 900.dp

/** Current window width in dp, taken from the window container size. */
@Composable
fun windowWidth(): Dp {
    val density = LocalDensity.current
    val windowInfo = androidx.compose.ui.platform.LocalWindowInfo.current
    return with(density) { windowInfo.containerSize.width.toDp() }
}
