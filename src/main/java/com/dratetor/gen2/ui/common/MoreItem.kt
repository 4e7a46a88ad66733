/*
 * Immutable data for one labelled entry; entries can nest through their items list.
 */
package com.dratetor.gen2.ui.common

/**
 * Every field except label has a default, so callers set only what they need.
 */
data class MoreItem(
    val label: String,
    val onClick: (() -> Unit)? = null,
    val items: List<MoreItem>? = null,
    val summary: String? = null,
    val disabled: Boolean = false,
    val selected: Boolean? = null,
)
