package com.dratetor.gen2.ui.flow

import kotlinx.serialization.json.JsonObject

/** The picker the strip shows for a station; rows stay null while the
 *  linked rows are still being read. */
data class FlowStripMenu(
    val station: FlowStation,
    val rows: List<JsonObject>?,
    val more: Int,
)
