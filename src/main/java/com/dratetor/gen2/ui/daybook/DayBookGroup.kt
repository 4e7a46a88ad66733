/*
 * Serializable group record whose cancelled flag is derived from its group string.
 */
package com.dratetor.gen2.ui.daybook

import kotlinx.serialization.Serializable

@Serializable
data class DayBookGroup(
    val group: String,
    val label: String,
    val note: String = "",
    val count: Int = 0,
) {
    /**
     * True only when group exactly matches CANCELLED, with case counted.
     */
    val cancelled: Boolean get() = group == CANCELLED

    companion object { const val CANCELLED = "CANCELLED" }
}
