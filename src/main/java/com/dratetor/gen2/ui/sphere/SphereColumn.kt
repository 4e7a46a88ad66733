/*
 * Immutable description of one sphere column: its naming, its path and code lists, and its value
 * format.
 */
package com.dratetor.gen2.ui.sphere

data class SphereColumn(
    val name: String,
    val label: String,
    val paths: List<String>,
    val codes: List<String>,
    val format: SphereFormat,
)
