package com.dratetor.gen2.ui.dashboards.board

import androidx.compose.ui.graphics.Color

/**
 * A segmented gauge's data: named parts with their values, and a base colour.
 */
data class GaugeData(
    val nameColumn: String,
    val valueColumn: String,
    val items: List<Pair<String, Double>>,
    val color: Color,
    val look: Look = Look(),
) : PanelData {
    /**
     * Empty only when there are no items; items whose value is zero still count as data.
     */
    override val empty: Boolean get() = items.isEmpty()

    /**
     * Two columns, name then value, with one row per item.
     */
    override fun table(): Table = Table(
        listOf(nameColumn, valueColumn),
        items.map { listOf(it.first, it.second) },
    )
}
