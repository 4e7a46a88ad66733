/*
 * Holds one named, coloured list of nullable values, plus a mark style and a points flag.
 */
package com.dratetor.gen2.ui.dashboards.board

import androidx.compose.ui.graphics.Color

data class Series(
    val name: String,
    val values: List<Double?>,
    val color: Color,
    val mark: Mark = Mark.BARS,
    val points: Boolean = false,
)
