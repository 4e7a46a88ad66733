package com.dratetor.gen2.ui.shell

import kotlinx.serialization.Serializable

/**
 * One live stock-take's current counting status.
 */
@Serializable
data class StockTakeProgress(
    val code: String,
    val mode: String? = null,
    val status: String,
    val total: Int = 0,
    val counted: Int = 0,
)
