package com.dratetor.gen2.ui.data

import com.dratetor.gen2.ui.format.wallClock
import com.dratetor.gen2.ui.format.nowMillis

/**
 * Table-export CSV with formula-injection escaping. Pure: called with the data
 * and a timestamp.
 */

/** Prefix of the CSV file: the file is CSV_BOM + toCsv(...). */
const val CSV_BOM = ""

/** RFC-4180 record terminator. */
private const val CSV_NEWLINE = "\r\n"

/**
 * One CSV cell, escaped defensively:
 * - a cell matching [FORMULA_LEAD], or a cell starting with `-` that is not
 *   [NUMERIC], gets a leading `'` so a spreadsheet does not evaluate it;
 * - a cell matching [NEEDS_QUOTING], or with leading/trailing whitespace, is
 *   wrapped in double quotes with inner quotes doubled (RFC 4180).
 */
fun csvCell(value: String): String {
    var out = value
    if (FORMULA_LEAD.containsMatchIn(out) || (out.startsWith("-") && !NUMERIC.matches(out))) out = "'$out"
    return if (NEEDS_QUOTING.containsMatchIn(out) || out != out.trim()) {
        "\"${out.replace("\"", "\"\"")}\""
    } else {
        out
    }
}

/** CSV text for a table export — header row (the column labels), then one row per dataset row. */
fun toCsv(columns: List<String>, rows: List<List<String>>): String {
    val sb = StringBuilder()
    sb.append(columns.joinToString(",") { csvCell(it) }).append(CSV_NEWLINE)
    for (row in rows) {
        sb.append(columns.indices.joinToString(",") { j -> csvCell(row.getOrElse(j) { "" }) }).append(CSV_NEWLINE)
    }
    return sb.toString()
}

/** The bytes written to the file: CSV_BOM + toCsv(...), encoded as UTF-8. */
fun csvBytes(columns: List<String>, rows: List<List<String>>): ByteArray =
    (CSV_BOM + toCsv(columns, rows)).encodeToByteArray()

/**
 * Filename-safe slug of a display name, lowercase, with [fallback] for a name
 * that leaves nothing.
 */
fun slugOf(title: String, fallback: String): String {
    val base = title.lowercase().replace(Regex(""), "-").trim(*charArrayOf())
    return base.ifEmpty { fallback }
}

/**
 * The export-filename rule: slug of the title, a date-time stamp of [at] and
 * the extension.
 */
fun exportFilename(title: String, extension: String, at: Long = nowMillis()): String {
    val wall = wallClock(at, "")
    val stamp = "${wall.date.replace("-", "")}-${wall.time.replace(":", "")}"
    return "${slugOf(title, "export")}-$stamp.$extension"
}

/** Formula leader — see [csvCell]. */
private val FORMULA_LEAD = Regex("")

/** Optionally-negative plain number — see [csvCell]. */
private val NUMERIC = Regex("")

/** Cell content needing RFC-4180 quoting — see [csvCell]. */
private val NEEDS_QUOTING = Regex("")
