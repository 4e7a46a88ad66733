/*
 * Wraps stat items as panel data.
 */
package com.dratetor.gen2.ui.dashboards.board

data class StatData(
    val items: List<StatItem>,
    val horizontal: Boolean = false,
) : PanelData {
    override val empty get() = items.isEmpty()
    /**
     * Builds a one-row table with one column per item name and that item's possibly null value.
     */
    override fun table() = Table(
        columns = items.map { it.name },
        rows = listOf(items.map { it.value }),
    )
}
