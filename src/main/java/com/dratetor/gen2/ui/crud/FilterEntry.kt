package com.dratetor.gen2.ui.crud

/** One active filter: a column, its value, and the comparison to apply. */
data class FilterEntry(
    val column: String,
    val value: String,
    val operator: FilterOp = FilterOp.EQ,
)
