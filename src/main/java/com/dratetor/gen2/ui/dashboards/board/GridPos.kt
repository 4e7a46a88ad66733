package com.dratetor.gen2.ui.dashboards.board

/**
 * A panel's position and size on the grid.
 */
data class GridPos(val x: Int, val y: Int, val w: Int, val h: Int)
