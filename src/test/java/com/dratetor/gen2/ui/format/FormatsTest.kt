/*
 * Tests the format helpers: listText for stored date text, defaultValue for TODAY and NOW defaults
 * in a named time zone, zoneOrReader and wallClock for zone lookup and clock reading, and
 * numberSymbols for the grouping and decimal marks of the default locale.
 */
package com.dratetor.gen2.ui.format

import java.util.Locale
import kotlinx.datetime.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Dates as lists show them, date defaults per time zone, and the reader's number symbols. */
@RunWith(RobolectricTestRunner::class)
class FormatsTest {

    /** 2024-01-31T23:30:00Z: already February in Oslo, still the evening before in New York. */
    private val lateJanuary = 1_706_743_800_000L

    /**
     * Stored date-times lose their T and everything after the minutes; text already spaced,
     * unpadded dates and free text come back as given.
     */
    @Test
    fun listTextRendersStoredDatesAndLeavesOtherTextAlone() {
        assertEquals("2024-03-05", Formats.listText("2024-03-05"))
        assertEquals("2024-03-05 14:07", Formats.listText("2024-03-05T14:07"))
        assertEquals("2024-03-05 14:07", Formats.listText("2024-03-05T14:07:09.123"))
        assertEquals("2024-03-05 14:07", Formats.listText("2024-03-05 14:07"))
        assertEquals("2024-3-5", Formats.listText("2024-3-5"))
        assertEquals("5 March", Formats.listText("5 March"))
    }

    /**
     * Oslo runs one hour ahead of UTC in winter, giving 00:30 on the 1st, and New York five hours
     * behind, giving 18:30; TODAY as a date-time is midnight, and NOW as a date keeps only the
     * day.
     */
    @Test
    fun defaultsReadTheClockInTheGivenZone() {
        assertEquals("2024-02-01", Formats.defaultValue(false, FieldDefault.TODAY, "Europe/Oslo", lateJanuary))
        assertEquals("2024-02-01T00:00", Formats.defaultValue(true, FieldDefault.TODAY, "Europe/Oslo", lateJanuary))
        assertEquals("2024-02-01T00:30", Formats.defaultValue(true, FieldDefault.NOW, "Europe/Oslo", lateJanuary))
        assertEquals("2024-01-31T18:30", Formats.defaultValue(true, FieldDefault.NOW, "America/New_York", lateJanuary))
        assertEquals("2024-01-31", Formats.defaultValue(false, FieldDefault.NOW, "America/New_York", lateJanuary))
    }

    @Test
    fun anUnknownOrBlankZoneFallsBackToTheDevicesZone() {
        // An unknown id and a blank id both fall back to the system default zone; WallClock pads
        // the year to four digits.
        assertEquals("Asia/Tokyo", zoneOrReader("Asia/Tokyo").id)
        assertEquals(TimeZone.currentSystemDefault(), zoneOrReader("Mars/Olympus"))
        assertEquals(TimeZone.currentSystemDefault(), zoneOrReader(" "))
        val wall = wallClock(lateJanuary, "UTC")
        assertEquals("2024-01-31", wall.date)
        assertEquals("23:30", wall.time)
        assertEquals("0005-01-02", WallClock(5, 1, 2, 3, 4, 5).date)
    }

    @Test
    fun numberSymbolsFollowTheDefaultLocale() {
        // The default locale is restored in finally so that later tests run under the locale they
        // started with.
        val before = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMANY)
            assertEquals(NumberSymbols(".", ","), numberSymbols())
            Locale.setDefault(Locale.US)
            assertEquals(NumberSymbols(",", "."), numberSymbols())
        } finally {
            Locale.setDefault(before)
        }
    }
}
