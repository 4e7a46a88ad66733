package com.dratetor.gen2.ui.composite

/**
 * Seed a new entry is built from: the values to copy, the constants to set and
 * the lines and attributes to fill in.
 */
data class CompositeSeed(
    val source: String,
    val sourceLabel: String,
    val document: String,
    val field: String,
    val link: String? = null,
    val fields: List<SeedCopy> = emptyList(),
    val set: List<SeedConstant> = emptyList(),
    val lines: List<SeedLines> = emptyList(),
    val attributes: SeedAttributes? = null,
)
