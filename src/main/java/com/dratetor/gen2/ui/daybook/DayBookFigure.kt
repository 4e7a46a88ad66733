/*
 * Serializable labelled figure with an optional count, optional text amount and units flag.
 */
package com.dratetor.gen2.ui.daybook

import kotlinx.serialization.Serializable

@Serializable
data class DayBookFigure(
    val label: String,
    val count: Int? = null,
    val amount: String? = null,
    val units: Boolean = false,
)
