package com.dratetor.gen2.ui.composite

/**
 * Copies one source attribute into one target attribute, optionally marked as
 * a foreign key.
 */
data class SeedCopy(
    val target: String,
    val source: String,
    val foreignKey: Boolean = false,
)
