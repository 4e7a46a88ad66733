package com.dratetor.gen2.ui.flow

/**
 * A station's coordinate: which [branch] it is on, its [index] within that branch, and the
 * owning spur's id in [spur].
 *
 * @param branch The branch id.
 * @param index The position on [branch].
 * @param spur The owning spur's id, or -1 by default.
 */
data class FlowPosition(
    val branch: Int,
    val index: Int,
    val spur: Int = -1,
)
