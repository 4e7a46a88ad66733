/*
 * Checks how a day book Period derives its from and to bounds from a unit and an anchor date, how
 * step(n) moves it by whole units, how around(date) re-anchors it, and how holds tests a date
 * against its bounds. A CUSTOM period takes both bounds explicitly, and its own length is its
 * step.
 */
package com.dratetor.gen2.ui.daybook

import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Day book periods: their bounds, and stepping back and forth by their unit. */
@RunWith(RobolectricTestRunner::class)
class PeriodTest {

    /**
     * The anchor falls mid-week and mid-month, so neither week nor month bounds coincide with it.
     */
    private val thursday = LocalDate(2026, 12, 17)

    @Test
    fun `a week runs Monday to Sunday and steps a week at a time`() {
        // Anchored on Thursday the 17th, the week snaps back to Monday the 14th and forward to
        // Sunday the 20th; step(1) shifts both bounds by seven days, and step(-1) gives the 7th.
        val week = Period(PeriodUnit.WEEK, thursday)
        assertEquals(LocalDate(2026, 12, 14), week.from)
        assertEquals(LocalDate(2026, 12, 20), week.to)
        val next = week.step(1)
        assertEquals(LocalDate(2026, 12, 21), next.from)
        assertEquals(LocalDate(2026, 12, 27), next.to)
        assertEquals(LocalDate(2026, 12, 7), week.step(-1).from)
    }

    @Test
    fun `a month steps from its first day, so a short month never overflows`() {
        // The anchor is the 31st, but stepping starts from the period's first day, so February
        // comes out as the 1st to the 29th (2024 is a leap year) rather than spilling into March.
        val january = Period(PeriodUnit.MONTH, LocalDate(2024, 1, 31))
        val february = january.step(1)
        assertEquals(LocalDate(2024, 2, 1), february.from)
        assertEquals(LocalDate(2024, 2, 29), february.to)
        assertEquals(LocalDate(2023, 12, 1), january.step(-1).from)
    }

    @Test
    fun `a day steps by days across a year end`() {
        // A day period has equal bounds, and step(1) from the year's last day lands on the next
        // year's first.
        val day = Period(PeriodUnit.DAY, LocalDate(2026, 12, 31))
        assertEquals(LocalDate(2027, 1, 1), day.step(1).from)
        assertEquals(day.step(1).from, day.step(1).to)
    }

    @Test
    fun `a custom range steps by its own length without overlap`() {
        // A three-day range (1st to 3rd) steps by three: step(1) gives the 4th to 6th, and
        // step(-2) moves back six days to November 25th to 27th.
        val range = Period(PeriodUnit.CUSTOM, LocalDate(2026, 12, 1), LocalDate(2026, 12, 3))
        val next = range.step(1)
        assertEquals(LocalDate(2026, 12, 4), next.from)
        assertEquals(LocalDate(2026, 12, 6), next.to)
        val back = range.step(-2)
        assertEquals(LocalDate(2026, 11, 25), back.from)
        assertEquals(LocalDate(2026, 11, 27), back.to)
    }

    @Test
    fun `around today keeps the unit, and a custom range its length ending today`() {
        // The ten-day range keeps its length and ends on the given day: from is the 17th less 9,
        // the 8th; holds includes the month's first day but not the Sunday before the week.
        val range = Period(PeriodUnit.CUSTOM, LocalDate(2026, 1, 1), LocalDate(2026, 1, 10))
        val moved = range.around(thursday)
        assertEquals(thursday, moved.to)
        assertEquals(LocalDate(2026, 12, 8), moved.from)
        assertTrue(Period(PeriodUnit.MONTH, thursday).holds(LocalDate(2026, 12, 1)))
        assertFalse(Period(PeriodUnit.WEEK, thursday).holds(LocalDate(2026, 12, 13)))
    }
}
