/*
 * Maps the colour names panels use to fixed opaque colours, else parses a #RRGGBB string, else
 * falls back to grey.
 */
package com.dratetor.gen2.ui.dashboards.board

import androidx.compose.ui.graphics.Color

internal object Palette {
    val IN = Color(0xFF2A78D6)
    val OUT = Color(0xFFD95926)
    val OVERHEADS = Color(0xFF7B6FE0)
    val PROFIT = Color(0xFF199E70)
    val GREY = Color(0xFF8E8E8E)
    val BELOW_NOUGHT = Color(0xFFD03B3B)

    /** A named colour, or a #RRGGBB colour; grey for anything else. */
    fun of(colour: String?): Color = when (colour) {
        "profit" -> PROFIT
        "overheads" -> OVERHEADS
        "in" -> IN
        "out" -> OUT
        "red" -> BELOW_NOUGHT
        else -> {
            // Only a seven-character string starting with # gets through, so "#1A2B3C" leaves
            // "1A2B3C".
            val hex = colour?.takeIf { it.length == 7 && it.startsWith("#") }?.substring(1)
            // OR-ing in 0xFF000000 sets full alpha, since the string carries only the red, green
            // and blue bytes; unparsable digits give grey.
            hex?.toLongOrNull(16)?.let { Color(0xFF000000L or it) } ?: GREY
        }
    }
}
