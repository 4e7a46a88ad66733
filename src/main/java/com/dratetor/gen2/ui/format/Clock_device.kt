package com.dratetor.gen2.ui.format

import kotlin.time.Instant
import kotlinx.datetime.IllegalTimeZoneException
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime

/**
 * The wall-clock components of one moment, read in [timeZone].
 */
internal fun wallClock(epochMillis: Long, timeZone: String): WallClock {
    // The moment is fixed by epoch milliseconds, so only the zone decides which calendar day and
    // hour come out.
    val wall = Instant.fromEpochMilliseconds(epochMillis)
        .toLocalDateTime(zoneOrReader(timeZone))

    return WallClock(
        wall.year,
        wall.month.number,
        wall.day,
        wall.hour,
        wall.minute,
        wall.second,
    )
}

/**
 * The zone named by [id], or the device's own zone when [id] is blank or
 * not a zone it knows.
 */
fun zoneOrReader(id: String): TimeZone =
    when {
        // Blank is checked first, so an empty id never reaches TimeZone.of.
        id.isBlank() -> TimeZone.currentSystemDefault()
        else ->
            try {
                TimeZone.of(id)
            } catch (notAZone: IllegalTimeZoneException) {
                TimeZone.currentSystemDefault()
            }
    }
