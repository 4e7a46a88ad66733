package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.crud.ColumnSpec
import com.dratetor.gen2.ui.crud.QuickFilter

/**
 * List descriptor for a composite: the columns to show for a document.
 */
data class CompositeListSpec(
    val columns: List<ColumnSpec>,
    val document: String,
    /** Optional quick-filter chips for the list. */
    val quickFilter: List<QuickFilter> = emptyList(),
)
