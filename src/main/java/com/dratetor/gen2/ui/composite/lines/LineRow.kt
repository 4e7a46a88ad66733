package com.dratetor.gen2.ui.composite.lines

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * One grid row. [values] holds the text of every cell by column; [labels] the labels by field name;
 * [key] the row's identity. [pid]/[lock] are the row's id and lock object (null when absent);
 * [removed] marks a deleted row kept in the list. [rows] holds JSON objects by name.
 */
data class LineRow(
    val key: Int,
    val pid: String = "",
    val lock: JsonElement? = null,
    val removed: Boolean = false,
    val values: Map<String, String> = emptyMap(),
    val labels: Map<String, String> = emptyMap(),
    val rows: Map<String, JsonObject> = emptyMap(),
) {
    /**
     * A column missing from values reads as an empty string, so callers never get null and cannot
     * tell absent from blank.
     */
    fun value(column: String): String = values[column].orEmpty()
}
