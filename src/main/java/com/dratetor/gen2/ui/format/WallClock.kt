package com.dratetor.gen2.ui.format

/**
 * A wall-clock reading broken into calendar/time fields, with its
 * date and time rendering.
 */
data class WallClock(
    val year: Int,
    val month: Int,
    val day: Int,
    val hour: Int,
    val minute: Int,
    val second: Int,
) {
    /**
     * Fields are joined year-month-day with hyphens; year is padded to width 4.
     */
    val date: String get() = "${pad(year, 4)}-${pad(month)}-${pad(day)}"
    /**
     * Only hours and minutes are shown; second is not rendered.
     */
    val time: String get() = "${pad(hour)}:${pad(minute)}"
}
