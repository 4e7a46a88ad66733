package com.dratetor.gen2.ui.dashboards

import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.number
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/** Start of the local day, month ("M") or year ("y") containing [now], in epoch ms. */
fun startOfLocal(now: Long, unit: String): Long {
    // Day boundaries follow the device zone, not UTC.
    val today = Instant.fromEpochMilliseconds(now).toLocalDateTime(TimeZone.currentSystemDefault()).date
    // "d" and any other unit fall through to the start of today.
    val start = when (unit) {
        "M" -> LocalDate(today.year, today.month, 1)
        "y" -> LocalDate(today.year, 1, 1)
        else -> today
    }
    return start.atStartOfDayIn(TimeZone.currentSystemDefault()).toEpochMilliseconds()
}

fun parseInstant(text: String): Long? {
    val s = text.trim()
    // Tried in order: an instant with zone or offset, a local date-time in the device zone, then a
    // bare date at UTC midnight.
    runCatching { return Instant.parse(s).toEpochMilliseconds() }
    runCatching { return LocalDateTime.parse(s).toInstant(TimeZone.currentSystemDefault()).toEpochMilliseconds() }
    runCatching { return LocalDate.parse(s).atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds() }
    return null
}

/** `yyyy-MM-ddTHH:mm` as an epoch read in the device zone; null when blank or unparseable. */
fun fromLocalInput(value: String): Long? = if (value.isEmpty()) null else runCatching {
    // An unparseable value gives null instead of throwing.
    LocalDateTime.parse(value).toInstant(TimeZone.currentSystemDefault()).toEpochMilliseconds()
}.getOrNull()

/** Epoch ms as `yyyy-MM-ddTHH:mm` in the device zone, ready for a datetime-local input. */
fun toLocalInput(millis: Long): String =
    Instant.fromEpochMilliseconds(millis).toLocalDateTime(TimeZone.currentSystemDefault())
        .let { "${it.year}-${it.month.number.pad(2)}-${it.day.pad(2)}T${it.hour.pad(2)}:${it.minute.pad(2)}" }

/**
 * 3 pads to "03". Values already wider than the width are kept as they are.
 */
private fun Int.pad(width: Int): String = toString().padStart(width, '0')
