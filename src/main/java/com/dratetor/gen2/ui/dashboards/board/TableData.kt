/*
 * Pairs column definitions with raw rows. The panel counts as empty with no rows, and its table
 * keeps the rows but reduces each column to its name.
 */
package com.dratetor.gen2.ui.dashboards.board

data class TableData(
    val columns: List<Column>,
    val rows: List<List<Any?>>,
) : PanelData {
    override val empty get() = rows.isEmpty()
    override fun table() = Table(
        columns = columns.map { it.name },
        rows = rows,
    )
}
