package com.dratetor.gen2.ui.components

/**
 * One thing a role can be granted.
 *
 * @param code the grant code.
 * @param pid the permission this screen answers to, or null.
 * @param levels each rung with the micro-permissions that grant it.
 */
data class GrantableScreen(
    val code: String,
    val pid: String?,
    val label: String,
    val kind: GrantKind,
    val levels: List<Pair<GrantLevel, List<String>>>,
)
