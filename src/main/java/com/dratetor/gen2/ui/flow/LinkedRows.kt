package com.dratetor.gen2.ui.flow

import kotlinx.serialization.json.JsonObject

/** Shown rows plus the count of rows past the cap, for a "+N more" line. */
data class LinkedRows(val rows: List<JsonObject>, val more: Int)
