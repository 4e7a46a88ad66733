/*
 * Serializable puzzle snapshot: grid width, unrotated masks, per-cell rotations, moves and done
 * flag.
 */
package com.dratetor.gen2.ui.lock

import kotlinx.serialization.Serializable

@Serializable
data class LinkState(
    val n: Int,
    val base: List<Int>,
    val rot: List<Int>,
    val moves: Int = 0,
    val done: Boolean = false
)
