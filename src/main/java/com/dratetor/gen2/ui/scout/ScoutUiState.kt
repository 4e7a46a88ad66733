package com.dratetor.gen2.ui.scout

/**
 * The baseline starts as an empty draft's definition, and a draft without a table never counts as
 * edited.
 */
data class ScoutUiState(
    val draft: Draft = Draft(),

    /** The definition's name once saved; null until then. */
    val name: String? = null,

    /** The definition the draft is compared against. */
    val baseline: String = toDefinition(Draft()),

    /** What was last run: the rows, and the draft that produced them. */
    val ran: Ran? = null,

    val results: ScoutResults? = null,

    val page: Int = 0,
    val running: Boolean = false,
    val runError: String? = null,
    val loading: Boolean = false,
    val loadError: String? = null,

    /** Whether the query panel is folded. */
    val collapsed: Boolean = false,

    val busy: Boolean = false,
) {
    /** The query has changed since it was run, so the results on screen answer something else. */
    val stale: Boolean get() = ran != null && toQuery(draft) != ran.query

    /** The draft, as a definition, differs from the baseline. */
    val edited: Boolean get() = draft.table.isNotEmpty() && toDefinition(draft) != baseline

    /** Says why the draft cannot be run, not whether it is worth running. Null passes. */
    val problem: String? get() = when {
        // Only the first failing check is reported, so a missing table hides every other problem.
        draft.table.isEmpty() -> "Choose a table to scout."
        // Summarising lets a draft run with no columns.
        draft.columns.isEmpty() && !draft.summarise -> "Choose at least one column to show."
        draft.where.any { !isComplete(it) } -> "A condition is not finished: give it a value, or remove it."
        else -> null
    }

}
