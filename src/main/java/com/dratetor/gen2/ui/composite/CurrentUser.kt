/*
 * Pairs a user's pid with a label as one immutable value.
 */
package com.dratetor.gen2.ui.composite

data class CurrentUser(
    val pid: String,
    val label: String,
)
