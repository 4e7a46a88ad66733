package com.dratetor.gen2.ui.composite

/**
 * The record an open composite was seeded from.
 */
data class CompositeSource(val composite: String, val id: String)
