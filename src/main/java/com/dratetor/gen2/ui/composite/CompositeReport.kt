package com.dratetor.gen2.ui.composite

/**
 * A report a composite can launch.
 */
data class CompositeReport(
    val code: String,
    val node: String,
    val label: String,
    val format: String,
    val range: Boolean = false,
)
