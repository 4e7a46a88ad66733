package com.dratetor.gen2.ui.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent fields decode without error.
 */
@Serializable
data class SheetData(
    val label: String = "",
    val columns: List<SheetColumn> = emptyList(),
    val rows: List<List<String>> = emptyList(),
    /**
     * Optional skip flags; null when absent from the serialized data.
     */
    val skipped: List<Boolean>? = null,
)
