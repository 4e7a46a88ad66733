/*
 * Holds one named, possibly null value with its look and a signed flag.
 */
package com.dratetor.gen2.ui.dashboards.board

data class StatItem(
    val name: String,
    val value: Double?,
    val look: Look = Look(),
    val signed: Boolean = false,
)
