package com.dratetor.gen2.ui.data

import kotlinx.serialization.Serializable

/**
 * Confirmation that an export was started.
 */
@Serializable
data class StartedExport(
    val pid: String = "",
    val maxRows: Int = 0,
    val retention: String = "",
)
