package com.dratetor.gen2.ui.components

/**
 * A section of the creation grid: a title, the kinds of screen it holds, an
 * optional note, and whether it starts collapsed.
 */
data class GrantGroup(
    val title: String,
    val kinds: Set<GrantKind>,
    val note: String? = null,
    val collapsed: Boolean = false,
)
