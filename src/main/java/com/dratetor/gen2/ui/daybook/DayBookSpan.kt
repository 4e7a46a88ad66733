package com.dratetor.gen2.ui.daybook

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/** A span of [count] units: days, weeks, months, or otherwise years. */
data class DayBookSpan(val count: Int, val unit: String) {

    /** The inclusive last day of the span beginning at [from]. */
    fun last(from: LocalDate): LocalDate =
        from
            .plus(
                when (unit) {
                    "day" -> DatePeriod(days = count)
                    "week" -> DatePeriod(days = 7 * count)
                    "month" -> DatePeriod(months = count)
                    else -> DatePeriod(years = count)
                },
            )
            .minus(DatePeriod(days = 1))

    /** `7 days` and `3 months`, singular at one. */
    val label: String
        get() = "$count $unit${if (count == 1) "" else "s"}"
}
