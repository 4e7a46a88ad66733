package com.dratetor.gen2.ui.composite

/** Seeds one target attribute with a literal value. */
data class SeedConstant(
    val target: String,
    val value: String,
)
