package com.dratetor.gen2.ui.crud

/**
 * The fields of list state that shape the backend query: search term, sort, filters and paging.
 */
data class ListQuery(
    val term: String = "",
    val matchExact: Boolean = false,
    val sorts: List<SortEntry> = listOf(),
    val filters: List<FilterEntry> = listOf(),
    val page: Int = 0,
    val pageSize: Int = 25,
) {
    /** The question a query asks: the trimmed term, the match mode, the sorts and the filters, without paging. */
    val question: List<Any> get() = listOf(term.trim(), matchExact, sorts, filters)
}
