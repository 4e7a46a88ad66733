package com.dratetor.gen2.ui.flow

import kotlinx.serialization.json.JsonObject

/** Everything the detail screen reads for one station. [more] = rows past the cap. [parents] = the parent rows
 *  when there are any to read. */
data class StationRead(
    val rows: List<JsonObject>?,
    val more: Int = 0,
    val parents: List<JsonObject>? = null,
    val hidden: Boolean = false,
    val skipped: Boolean = false,
    val here: Here? = null,
)
