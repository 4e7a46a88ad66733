/*
 * Holds one immutable theme: a dark flag, a font, a corner radius and named colors for the primary
 * and secondary palettes, backgrounds, text, dividers and status states.
 */
package com.dratetor.gen2.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * As a data class, it compares by value, and copy() builds a variant that changes only chosen
 * fields.
 */
data class ThemeTokens(
    val dark: Boolean,
    val font: ThemeFont,
    val radius: Int,

    val primary: Color,
    val primaryLight: Color,
    val primaryDark: Color,
    val primaryContrast: Color,

    val secondary: Color,
    val secondaryLight: Color,
    val secondaryDark: Color,
    val secondaryContrast: Color,

    val bgDefault: Color,
    val bgPaper: Color,

    val textPrimary: Color,
    val textSecondary: Color,
    val divider: Color,

    val success: Color,
    val warning: Color,
    val error: Color,
    val info: Color,

    val themeColor: Color,
)
