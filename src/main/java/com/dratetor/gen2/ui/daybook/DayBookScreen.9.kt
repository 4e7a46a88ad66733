/*
 * Draws the body of a day-book row card: a header line with a mark slot, the row's kind and code,
 * and its amount, followed by a summary line of optional details joined by " · ". Marked rows show
 * the calendar-clock icon in the mark slot, and unmarked rows get an empty gap of the same size.
 */
package com.dratetor.gen2.ui.daybook

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.Tooltip
import com.dratetor.gen2.ui.format.Formats
import com.dratetor.gen2.ui.format.formatMoney
import com.dratetor.gen2.ui.menu.lucide

/**
 * Built once as a top-level value and shared by every marked row rather than rebuilt on each
 * composition.
 */
private val CalendarClock: ImageVector = lucide("calendar-clock") {
    // <path d="M21 7.5V6a2 2 0 0 0-2-2H5a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h3.5"/>
    path { moveTo(21f, 7.5f); verticalLineTo(6f); arcTo(2f, 2f, 0f, false, false, 19f, 4f); horizontalLineTo(5f); arcTo(2f, 2f, 0f, false, false, 3f, 6f); verticalLineTo(20f); arcTo(2f, 2f, 0f, false, false, 5f, 22f); horizontalLineTo(8.5f) }
    // <path d="M3 10h18"/>
    path { moveTo(3f, 10f); horizontalLineTo(21f) }
    // <path d="M16 2v4"/><path d="M8 2v4"/>
    path { moveTo(16f, 2f); verticalLineTo(6f) }
    path { moveTo(8f, 2f); verticalLineTo(6f) }
    // <circle cx="17" cy="17" r="5"/>
    circle(17f, 17f, 5f)
    // <path d="M17 15v2l1 1"/>
    path { moveTo(17f, 15f); verticalLineTo(17f); lineTo(18f, 18f) }
}

@Composable
fun RowCardContent(row: DayBookRow, units: Boolean) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Mark(row)
            // The weight lets the title take all leftover width, which pushes the amount text to
            // the right edge of the row.
            Text(
                "${row.kind} ${row.code}",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f).padding(start = 4.dp),
            )
            Text(
                amountText(row),
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // Missing parts are dropped, and an empty status is turned into null so no stray separator
        // appears; for example, party "A", no date, status "" and units off give just "A".
        val sub = listOfNotNull(
            row.party,
            row.date?.let { Formats.listText(it) },
            statusText(row).ifEmpty { null },
            if (units) row.units?.let { "${formatMoney(it, 0)} units" } else null,
        ).joinToString(" · ")
        Text(
            sub,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Marked rows show a calendar-clock icon with a tooltip; other rows keep an equal-size gap. */
@Composable
private fun Mark(row: DayBookRow) {
    // The 18.dp spacer matches the icon's size, so titles line up whether or not a row is marked.
    if (!row.marked) {
        Spacer(Modifier.size(18.dp))
        return
    }
    // One label serves as both the tooltip text and the icon's accessibility description.
    val label = markText(row)
    Tooltip(label = label) {
        Icon(
            imageVector = CalendarClock,
            contentDescription = label,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.tertiary,
        )
    }
}
