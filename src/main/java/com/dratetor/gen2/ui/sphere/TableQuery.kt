package com.dratetor.gen2.ui.sphere

// Search, sort, filter and paging criteria for a node's table.
data class TableQuery(
    val search: String = "",
    val exact: Boolean = false,
    val sort: SphereSort? = null,
    val filters: List<SphereFilter> = emptyList(),
    val page: Int = 0,
    val size: Int = PAGE_SIZE,
)
