/*
 * Serializable round state of a dots game; when a stored snapshot omits last, it decodes as -1.
 */
package com.dratetor.gen2.ui.lock

import kotlinx.serialization.Serializable

@Serializable
data class DotsState(
    val b: Int,
    val owner: List<Int>,
    val box: List<Int>,
    val turn: Int,
    val first: Int,
    val score: List<Int>,
    val last: Int = -1,
)
