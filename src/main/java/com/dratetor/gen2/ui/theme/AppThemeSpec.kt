package com.dratetor.gen2.ui.theme

/** Собранная тема. */
data class AppThemeSpec(val id: Int, val tokens: ThemeTokens, val chrome: ThemeChrome)
