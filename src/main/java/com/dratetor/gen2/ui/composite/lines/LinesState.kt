/*
 * Holds an owner with its LineRow list and a touched flag, which default to empty and false.
 */
package com.dratetor.gen2.ui.composite.lines

data class LinesState(
    val owner: String,
    val rows: List<LineRow> = emptyList(),
    val touched: Boolean = false,
)
