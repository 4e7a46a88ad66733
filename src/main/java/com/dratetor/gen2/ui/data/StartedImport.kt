package com.dratetor.gen2.ui.data

import kotlinx.serialization.Serializable

/**
 * Confirmation that an import was started. The import runs in the
 * background, and what became of the rows arrives by message.
 */
@Serializable
data class StartedImport(
    val pid: String = "",
    val rows: Int = 0,
    val retention: String = "",
)
