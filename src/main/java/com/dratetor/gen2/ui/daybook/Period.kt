package com.dratetor.gen2.ui.daybook

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlinx.datetime.minus

/**
 * A period of days: the anchor the unit opens on,
 * and the end a custom range runs to.
 */
data class Period(
    val unit: PeriodUnit,
    val anchor: LocalDate,
    val end: LocalDate = anchor,
) {
    /** The first day the period covers. */
    val from: LocalDate
        get() = when (unit) {
            PeriodUnit.DAY, PeriodUnit.CUSTOM -> anchor
            // Weeks start on Monday, since MONDAY has ordinal 0: a Thursday anchor steps back 3
            // days.
            PeriodUnit.WEEK -> anchor.minus(DatePeriod(days = anchor.dayOfWeek.ordinal - DayOfWeek.MONDAY.ordinal))
            PeriodUnit.MONTH -> LocalDate(anchor.year, anchor.month, 1)
        }

    /** The last day the period covers. */
    val to: LocalDate
        get() = when (unit) {
            PeriodUnit.DAY -> anchor
            PeriodUnit.CUSTOM -> end
            PeriodUnit.WEEK -> from.plus(DatePeriod(days = 6))
            // The first of the next month minus one day gives the month's last day, e.g. 29 Feb
            // 2024.
            PeriodUnit.MONTH -> from.plus(DatePeriod(months = 1)).minus(DatePeriod(days = 1))
        }

    /** How many days the period covers. */
    private val days get() = to.toEpochDays() - from.toEpochDays() + 1

    /** The period the given number of steps away. */
    fun step(steps: Int): Period = when (unit) {
        PeriodUnit.DAY -> Period(unit, anchor.plus(DatePeriod(days = steps)))
        // A custom range moves by its own length, so steps tile without overlap: days 1–3 stepped
        // once gives 4–6.
        PeriodUnit.CUSTOM -> Period(
            unit,
            LocalDate.fromEpochDays(from.toEpochDays() + days * steps),
            LocalDate.fromEpochDays(to.toEpochDays() + days * steps),
        )
        // Stepping from `from`, not the anchor, leaves the new anchor on a Monday.
        PeriodUnit.WEEK -> Period(unit, from.plus(DatePeriod(days = 7 * steps)))
        // Likewise this anchor is always the 1st, so the day cannot overflow a shorter month.
        PeriodUnit.MONTH -> Period(unit, from.plus(DatePeriod(months = steps)))
    }

    /** The period of the same unit around the day; a custom range keeps its length and ends on the day. */
    fun around(day: LocalDate): Period =
        if (unit == PeriodUnit.CUSTOM) Period(unit, LocalDate.fromEpochDays(day.toEpochDays() - days + 1), day)
        else Period(unit, day)

    /** Whether the date falls inside the period. */
    fun holds(day: LocalDate) = day in from..to

    /** The period as a display label. */
    val label: String
        get() = when (unit) {
            PeriodUnit.DAY -> "${WEEKDAYS[anchor.dayOfWeek.ordinal]} ${dayMonth(anchor)} ${anchor.year}"
            PeriodUnit.CUSTOM -> when {
                from == to -> "${dayMonth(from)} ${from.year}"
                // The year is printed once when both ends share it.
                from.year == to.year -> "${dayMonth(from)} – ${dayMonth(to)} ${to.year}"
                else -> "${dayMonth(from)} ${from.year} – ${dayMonth(to)} ${to.year}"
            }
            // Only the end year is shown, even for a week that crosses the new year.
            PeriodUnit.WEEK -> "${dayMonth(from)} – ${dayMonth(to)} ${to.year}"
            PeriodUnit.MONTH -> "${MONTHS_LONG[from.month.ordinal]} ${from.year}"
        }
}
