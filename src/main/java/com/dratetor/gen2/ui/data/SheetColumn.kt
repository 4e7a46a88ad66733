package com.dratetor.gen2.ui.data

import kotlinx.serialization.Serializable

/**
 * A spreadsheet-style column. `type` is a flat string that defaults to "text";
 * `key` marks key columns; `readOnly` makes every cell in the column non-editable;
 * `choices` holds the labels a cell of the column can take.
 */
@Serializable
data class SheetColumn(
    val header: String,
    val type: String = "text",
    val required: Boolean = false,
    val key: Boolean = false,
    val readOnly: Boolean = false,
    val choices: List<String> = emptyList(),
)
