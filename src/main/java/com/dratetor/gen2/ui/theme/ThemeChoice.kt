package com.dratetor.gen2.ui.theme

/** Тема для выбора. */
data class ThemeChoice(val id: Int, val name: String)
