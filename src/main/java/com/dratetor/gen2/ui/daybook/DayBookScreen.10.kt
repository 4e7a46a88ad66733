/*
 * Provides helpers for a day book table: text formatters for a row's status and amount and for
 * summary figures, a single-line table cell, and a CSV export of one tab. The formatters turn
 * nulls into an empty string or a dash, so cells never show "null". The export builds its header
 * and each row from the same column switches, so the values stay in line with their headings.
 */
package com.dratetor.gen2.ui.daybook

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.data.csvBytes
import com.dratetor.gen2.ui.data.exportFilename
import com.dratetor.gen2.ui.format.formatMoney
import com.dratetor.gen2.ui.platform.saveFile

/**
 * Any word already ending in "s" is kept as it is, so "item" becomes "items" and "orders" stays
 * "orders".
 */
private fun plural(kind: String) = if (kind.endsWith("s")) kind else "${kind}s"

/** One weighted, single-line table cell; header cells use the label style and a muted colour. */
@Composable
private fun RowScope.Cell(text: String, weight: Float, header: Boolean = false, end: Boolean = false) {
    val color = if (header) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface
    Text(
        text, Modifier.weight(weight).padding(horizontal = 4.dp), color = color,
        textAlign = if (end) TextAlign.End else TextAlign.Start,
        overflow = TextOverflow.Ellipsis, maxLines = 1, softWrap = false,
        style = if (header) MaterialTheme.typography.labelMedium else MaterialTheme.typography.bodyMedium,
    )
}

/**
 * A null status gives an empty string; otherwise "IN_PROGRESS" becomes "In progress".
 */
private fun statusText(r: DayBookRow): String = r.status?.lowercase()?.replace('_', ' ')
    ?.replaceFirstChar { it.uppercase() } ?: ""

/**
 * The money suffix is added only when there is an amount, so a row with money but no amount shows
 * nothing.
 */
private fun amountText(r: DayBookRow): String =
    r.amount?.let { "${formatMoney(it, 2)}${r.money?.let { m -> " $m" } ?: ""}" } ?: ""

private fun figureText(f: DayBookFigure): String = when {
    // When only one part is present it is shown alone, so a count of 3 with no amount gives "3".
    f.count == null && f.amount == null -> "—"
    else -> listOfNotNull(
        f.count?.toString(),
        f.amount?.let { if (f.units) "${formatMoney(it, 0)} units" else formatMoney(it, 2) },
    ).joinToString(" · ")
}

private fun exportTab(spec: DayBookSpec, tab: String, range: Period, page: DayBookPage, units: Boolean, entered: Boolean) {
    // The Units and Entered columns are only written when those columns are on.
    val columns = listOfNotNull("Date", "Kind", "Code", "Party", "Created By", "Status", "Group", "Amount", "Money",
        if (units) "Units" else null, "Posted", if (entered) "Entered" else null)
    // A group with no matching label entry is written under its raw group value.
    val rows = page.rows.map { r ->
        listOfNotNull(
            r.date ?: "", r.kind, r.code, r.party ?: "", r.createdBy ?: "", r.status ?: "",
            page.groups.find { it.group == r.group }?.label ?: r.group, r.amount ?: "", r.money ?: "",
            if (units) r.units ?: "" else null, r.posted ?: "", if (entered) r.entered ?: "" else null,
        )
    }
    // The file is named from the spec label, the tab and the start of the range.
    saveFile(exportFilename("${spec.label} $tab ${range.from}", "csv"), "text/csv", csvBytes(columns, rows))
}
