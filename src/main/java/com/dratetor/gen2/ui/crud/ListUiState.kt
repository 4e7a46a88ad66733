package com.dratetor.gen2.ui.crud

import kotlinx.serialization.json.JsonObject

/**
 * Paging reads through the query, so page and page size always match the query that was sent.
 */
data class ListUiState(
    val query: ListQuery = ListQuery(),
    val rows: List<JsonObject> = emptyList(),
    val totalRows: Int = 0,
    val shown: List<ColumnSpec> = emptyList(),
    val loading: Boolean = false,
    val message: String? = null,
    /** Whether the filter sheet is open. */
    val filtersOpen: Boolean = false,
) {
    /** The query's current page. */
    val page: Int get() = query.page
    /**
     * With 51 rows at 25 per page, pageCount is (51 + 24) / 25 = 3.
     */
    val pageSize: Int get() = query.pageSize

    /** The pages the total makes; at least one. */
    val pageCount: Int get() = if (totalRows == 0) 1 else (totalRows + pageSize - 1) / pageSize
}
