package com.dratetor.gen2.ui.data

const val IMPORT_CHECKPOINT = "IMPORT"
const val EXPORT_CHECKPOINT = "EXPORT"

/**
 * The digits of [count] grouped in threes with commas, e.g. 12345 as "12,345".
 */
internal fun grouped(count: Int): String {
    val number = count.toString()
    // Reversing first makes the groups of three count from the last digit, so only the leading
    // group can be short: 1234567 becomes "7654321", then "765,432,1", then "1,234,567".
    return number.reversed().chunked(3).joinToString(",").reversed()
}

/**
 * Only exactly 1 takes the singular, so 0 reads "0 rows".
 */
internal fun rowsText(count: Int): String =
    "${grouped(count)} ${if (count == 1) "row" else "rows"}"

/**
 * The acknowledgement of a background import. The outcome is another
 * message.
 */
internal fun importStartedText(
    screen: ExportScreen,
    started: StartedImport,
): String =
    "Importing ${rowsText(started.rows)} into ${screen.label} in the " +
        "background. What became of each will be in your messages, kept " +
        "for ${started.retention}."

/** The acknowledgement of a background export, the export-side twin of
 *  [importStartedText]. [total] is what is there to take; the count shown
 *  is capped at [StartedExport.maxRows]. */
internal fun exportStartedText(
    total: Int,
    started: StartedExport,
    forImport: Boolean,
): String {
    // Shows the smaller of the two. For example, a total of 5000 with a maxRows of 1000 reads
    // "1,000 rows".
    val rows = minOf(total, started.maxRows)
    return if (forImport) {
        "Exporting ${rowsText(rows)} for import in the background. The CSV " +
            "will be in your messages when it is ready, and is kept for " +
            "${started.retention}."
    } else {
        "Exporting ${rowsText(rows)} in the background. The zip will be in " +
            "your messages when it is ready, and is kept for " +
            "${started.retention}."
    }
}
