package com.dratetor.gen2.ui.format

import kotlin.text.Regex

/**
 * How stored dates read in lists, and what date defaults store.
 */
public object Formats {
    public const val LIST_DATE_FORMAT: String = "yyyy-MM-dd"

    public const val LIST_DATETIME_FORMAT: String = "yyyy-MM-dd HH:mm"

    // Compiled once, at load.
    private val renderDate = compile(Formats.LIST_DATE_FORMAT)

    private val renderDateTime = compile(Formats.LIST_DATETIME_FORMAT)

    /**
     * A stored date or datetime as a list shows it.
     *
     * Anything that isn't one of the two stored shapes, or whose length is outside 10..30,
     * comes back unchanged.
     */
    public fun listText(stored: String): String =
        if (stored.length !in 10..30) {
            stored
        } else {
            STORED_DATE.matchEntire(stored)?.let { match ->
                val y = match.groupValues[1]
                val m = match.groupValues[2]
                val dd = match.groupValues[3]
                // A date has no time of day; zeros fill the slots so both renderers take the same
                // six parts.
                renderDate(listOf(y, m, dd, "00", "00", "00"))
            }
                ?: STORED_DATETIME.matchEntire(stored)?.let { match ->
                    val y = match.groupValues[1]
                    val m = match.groupValues[2]
                    val dd = match.groupValues[3]
                    val hour = match.groupValues[4]
                    val minute = match.groupValues[5]
                    // Seconds are optional in storage and any fraction after them is dropped;
                    // missing seconds render as "00".
                    val second = match.groupValues[6].ifEmpty { "00" }
                    renderDateTime(listOf(y, m, dd, hour, minute, second))
                }
                ?: stored
        }

    /**
     * The stored text for a [token] default: today's date (at midnight for a datetime field) or
     * now's date and time for a datetime field, read in [timeZone], or in the device's zone when
     * it is null, blank or unknown.
     */
    public fun defaultValue(
        dateTime: Boolean,
        token: FieldDefault,
        timeZone: String?,
        at: Long = nowMillis(),
    ): String =
        wallClock(at, timeZone.orEmpty()).let { wall ->
            when (token) {
                // "T00:00" carries no seconds, which STORED_DATETIME accepts since its seconds
                // group is optional.
                FieldDefault.TODAY -> if (dateTime) "${wall.date}T00:00" else wall.date
                FieldDefault.NOW -> if (dateTime) "${wall.date}T${wall.time}" else wall.date
            }
        }

    // Turns a pattern into a renderer over [year, month, day, hour, minute, second];
    // text between the tokens is kept as written.
    private fun compile(pattern: String): (List<String>) -> String {
        // "yyyy" comes before "yy" in the alternation, so four y's read as one year token rather
        // than two.
        val units = Regex("yyyy|yy|MM|dd|HH|mm|ss").findAll(pattern)
        val pieces = mutableListOf<(List<String>) -> String>()
        var next = 0
        for (unit in units) {
            if (unit.range.first > next) {
                val literal = pattern.substring(next, unit.range.first)
                pieces += { literal }
            }
            // Index into the parts list, which is always year, month, day, hour, minute, second.
            val i =
                when (unit.value) {
                    "yyyy", "yy" -> 0
                    "MM" -> 1
                    "dd" -> 2
                    "HH" -> 3
                    "mm" -> 4
                    else -> 5 // ss
                }
            val twoDigitYear = unit.value == "yy"
            pieces += { parts: List<String> ->
                val v = parts[i]
                if (twoDigitYear) v.takeLast(2) else v
            }
            // Any text between this token and the next is kept as a literal piece.
            next = unit.range.last + 1
        }
        if (next < pattern.length) {
            val literal = pattern.substring(next)
            pieces += { literal }
        }

        // For "yyyy-MM-dd" the pieces are year, "-", month, "-", day.
        return { parts: List<String> -> pieces.joinToString(separator = "") { it(parts) } }
    }

    // The shapes stored dates and datetimes take.
    private val STORED_DATE = Regex("^(\\d{4})-(\\d\\d)-(\\d\\d)$")

    /**
     * Groups 1 to 6 are year, month, day, hour, minute and optional seconds.
     */
    private val STORED_DATETIME = Regex("^(\\d{4})-(\\d\\d)-(\\d\\d)T(\\d\\d):(\\d\\d)(?::(\\d\\d)(?:\\.\\d+)?)?$")
}
