/*
 * One dashboard panel: key, titles, grid place, and nullable data and error.
 */
package com.dratetor.gen2.ui.dashboards.board

data class BoardPanel(val key: String, val title: String, val description: String, val grid: GridPos, val data: PanelData?, val error: String?)
