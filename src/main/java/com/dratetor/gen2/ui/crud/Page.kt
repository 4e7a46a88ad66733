package com.dratetor.gen2.ui.crud

import kotlinx.serialization.json.JsonObject

/**
 * One loaded page: its rows and the total count of the query behind them.
 */
data class Page(val rows: List<JsonObject>, val totalRows: Int)
