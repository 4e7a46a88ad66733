package com.dratetor.gen2.ui.daybook

/**
 * A named log within a book, and whether it carries quantities.
 */
data class DayBookTab(
    val label: String,
    val units: Boolean = false,
)
