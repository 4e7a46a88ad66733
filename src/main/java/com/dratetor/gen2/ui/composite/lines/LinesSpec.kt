/*
 * Sets the rows document and field and the orphan-removal flag, with totals and fills lists that
 * default to empty.
 */
package com.dratetor.gen2.ui.composite.lines

data class LinesSpec(
    val rowsDocument: String,
    val rowsField: String,
    val orphanRemoval: Boolean,
    val totals: List<LineTotal> = emptyList(),
    val fills: List<LineFill> = emptyList(),
)
