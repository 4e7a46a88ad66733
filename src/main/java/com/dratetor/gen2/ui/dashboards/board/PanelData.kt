package com.dratetor.gen2.ui.dashboards.board

/**
 * Data a panel shows, which can also be read as a table.
 */
interface PanelData {
    /**
     * True when the panel has nothing worth drawing.
     */
    val empty: Boolean
    /**
     * The same data laid out as columns and rows.
     */
    fun table(): Table
}
