/*
 * Carries one page of day-book data, with total, offset and limit for paging.
 */
package com.dratetor.gen2.ui.daybook

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys.
 */
@Serializable
data class DayBookPage(
    val strip: List<DayBookFigure> = emptyList(),
    val groups: List<DayBookGroup> = emptyList(),
    val rows: List<DayBookRow> = emptyList(),
    val total: Int = 0,
    val offset: Int = 0,
    val limit: Int = 0,
    val hidden: List<String> = emptyList(),
    val leftOut: Int = 0,
)
