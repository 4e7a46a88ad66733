/*
 * Pairs a name and a colour with a single non-null value.
 */
package com.dratetor.gen2.ui.dashboards.board

import androidx.compose.ui.graphics.Color

data class Slice(val name: String, val value: Double, val color: Color)
