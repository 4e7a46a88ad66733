/*
 * A row and column pair, equal when both numbers match.
 */
package com.dratetor.gen2.ui.data

data class SheetCell(
    val row: Int,
    val column: Int,
)
