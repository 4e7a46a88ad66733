package com.dratetor.gen2.ui.composite

/** Seeds one target attribute from a field of another document. */
data class SeedAttributes(
    val target: String,
    val from: String,
    val document: String,
    val field: String,
)
