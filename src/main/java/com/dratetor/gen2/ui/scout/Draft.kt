/*
 * Holds a query being built: a table, included blocks, columns, filter conditions, optional
 * grouping with measures, ordering and a page size.
 */
package com.dratetor.gen2.ui.scout

/**
 * Every field has a default, so a bare Draft() needs no arguments.
 */
data class Draft(
    val table: String = "",
    val include: List<String> = emptyList(),
    val columns: List<String> = emptyList(),
    val where: List<Condition> = emptyList(),
    val summarise: Boolean = false,
    val groupBy: List<Group> = emptyList(),
    val measures: List<Measure> = emptyList(),
    val orderBy: List<Order> = emptyList(),
    val pageSize: Int = DEFAULT_PAGE_SIZE,
)
