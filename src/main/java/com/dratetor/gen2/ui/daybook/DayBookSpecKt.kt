@file:JvmName("DayBookSpecKt")

package com.dratetor.gen2.ui.daybook

import com.dratetor.gen2.ui.percentEncoded
import com.dratetor.gen2.ui.serverUrl
import kotlinx.datetime.LocalDate

internal val WEEKDAYS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
/**
 * Indexed by month ordinal, so the order must stay January first.
 */
private val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
internal val MONTHS_LONG = listOf(
    "January", "February", "March", "April", "May", "June",
    "July", "August", "September", "October", "November", "December",
)

/** A day as `1 Jun`. */
fun dayMonth(day: LocalDate): String =
    "${day.day} ${MONTHS[day.month.ordinal]}"

fun dayMonthYear(day: LocalDate): String = "${dayMonth(day)} ${day.year}"

/** Why a custom range cannot be asked at all, or null when it can. */
fun customProblem(from: LocalDate, to: LocalDate, max: DayBookSpan): String? = when {
    // Checked before the span, so a reversed range reports only that it is reversed.
    to < from -> "To is before From."
    to > max.last(from) ->
        "At most ${max.label} at once: from ${dayMonthYear(from)}, up to ${dayMonthYear(max.last(from))}."
    else -> null
}

/** The date part of a stored value, or null when it is missing or does not parse. */
fun dayOf(stored: String?): LocalDate? =
    stored?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

/** The three dates a row carries: when it is dated, when it was entered, when it was posted. */
fun markText(row: DayBookRow): String = listOfNotNull(
    dayOf(row.date)?.let { "Dated ${dayMonth(it)}" },
    dayOf(row.entered)?.let { "entered ${dayMonth(it)}" },
    dayOf(row.posted)?.let { "posted ${dayMonth(it)}" },
).joinToString(" · ")

/** The page's groups with their rows, in the server's order. Any group absent from `groups`
 *  is appended after them, labelled by its key or "Documents". */
fun pageGroups(page: DayBookPage): List<Pair<DayBookGroup, List<DayBookRow>>> {
    val byGroup = page.rows.groupBy { it.group }
    // Groups the server lists without any rows are dropped.
    val ordered = page.groups.mapNotNull { group -> byGroup[group.group]?.let { group to it } }
    // Keys found in rows but not in groups keep the order their first row appears in; an empty key
    // is shown as "Documents".
    val orphan = byGroup.filterKeys { key -> page.groups.none { it.group == key } }
        .map { (key, rows) -> DayBookGroup(key, key.ifEmpty { "Documents" }, count = rows.size) to rows }
    return ordered + orphan
}

/** The report URL for this question on the given day-book. */
fun dayBookPdfUrl(
    spec: DayBookSpec, tab: String, period: Period, datedBy: DatedBy, createdBy: String?,
): String {
    // A null person leaves the parameter out rather than sending it empty.
    val person = createdBy?.let { "&createdBy=${percentEncoded(it)}" } ?: ""
    return "${serverUrl("reports/daybook/${percentEncoded(spec.name)}")}?tab=${percentEncoded(tab)}" +
        "&from=${period.from}&to=${period.to}&datedBy=${datedBy.name}$person"
}
