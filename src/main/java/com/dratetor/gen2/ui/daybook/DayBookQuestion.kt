package com.dratetor.gen2.ui.daybook

/** Pytanie karty. Przełączniki (datedBy/createdBy) są CZĘŚCIĄ tożsamości:
 *  ta sama karta z dwoma widokami daty to dwa różne pytania. */
data class DayBookQuestion(
    val tab: String,
    val period: Period,
    val datedBy: DatedBy,
    val createdBy: String,
    val offset: Int,
)
