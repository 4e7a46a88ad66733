/*
 * Orders board panels by their grid's x value, ascending, through compareValues.
 */
package com.dratetor.gen2.ui.dashboards.board

class GridPanelXComparator : Comparator<BoardPanel> {
    override fun compare(a: BoardPanel, b: BoardPanel): Int {
        return compareValues(a.grid.x, b.grid.x)
    }
}
