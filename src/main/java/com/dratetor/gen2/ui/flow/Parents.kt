package com.dratetor.gen2.ui.flow

import kotlinx.serialization.json.JsonObject

/** The parent rows of a linked flow, or a marker that they are [Hidden] or [Skipped]. */
internal sealed interface Parents {
    /**
     * Markers carry no rows; only [Rows] holds the parent list.
     */
    data object Hidden : Parents
    data class Rows(val rows: List<JsonObject>) : Parents
    data object Skipped : Parents
}
