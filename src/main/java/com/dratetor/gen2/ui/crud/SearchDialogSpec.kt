/*
 * Holds column specs, a nullable limit and a document string, compared by value.
 */
package com.dratetor.gen2.ui.crud

data class SearchDialogSpec(
    val columns: List<ColumnSpec>,
    val limit: Int?,
    val document: String,
)
