/*
 * Holds column names and rows of untyped, nullable cells, the shape that panel data converts into.
 */
package com.dratetor.gen2.ui.dashboards.board

data class Table(val columns: List<String>, val rows: List<List<Any?>>)
