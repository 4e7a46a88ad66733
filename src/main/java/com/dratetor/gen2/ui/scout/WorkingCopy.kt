package com.dratetor.gen2.ui.scout

/**
 * Baseline holds a definition string; unsaved recomputes toDefinition(draft) on every read.
 */
data class WorkingCopy(
    val draft: Draft,
    val name: String?,
    val baseline: String,
    val ran: Ran?,
    val results: ScoutResults?,
    val page: Int,
    val collapsed: Boolean,
) {
    /** True when a table is chosen and the draft's definition differs from [baseline]. */
    val unsaved: Boolean get() = draft.table.isNotEmpty() &&
        toDefinition(draft) != baseline
}
