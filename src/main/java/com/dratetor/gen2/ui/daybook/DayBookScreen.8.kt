/*
 * Renders one day-book entry in two forms: RowLine draws a table line of cells with a divider
 * under it, and RowCard draws a stacked card. Both dim void entries to 45% opacity. Both become
 * clickable only when an open callback is given, and both take their amount and status text from
 * the same helpers. The units flag adds a units figure to either form, while the entered flag only
 * controls the line, because the card always shows the entered date.
 */
package com.dratetor.gen2.ui.daybook

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.format.Formats
import com.dratetor.gen2.ui.format.formatMoney

@Composable
private fun RowLine(row: DayBookRow, units: Boolean, entered: Boolean, open: (() -> Unit)?) {
    // Clickable comes before padding, so the 6dp vertical padding is inside the touch target; the
    // click label reads "Open <kind> <code>".
    val rowModifier = Modifier
        .fillMaxWidth()
        .then(
            if (open != null) Modifier.clickable(
                onClickLabel = "Open ${row.kind} ${row.code}", onClick = open,
            ) else Modifier,
        )
        .padding(vertical = 6.dp)
        .alpha(if (row.void) 0.45f else 1f)
    Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
        // A fixed 24dp box holds whatever Mark draws, so the cells after it start at the same
        // place on every line.
        Box(modifier = Modifier.width(24.dp), contentAlignment = Alignment.TopStart) { Mark(row) }
        // A missing date, party, creator or units value leaves the cell blank, while a missing
        // posted or entered date shows a dash.
        Cell(row.date?.let { Formats.listText(it) } ?: "", 1.1f)
        Cell(row.kind, 1.2f)
        Cell(row.code, 1.0f)
        Cell(row.party ?: "", 2.0f)
        Cell(row.createdBy ?: "", 1.3f)
        Cell(statusText(row), 1.0f)
        Cell(amountText(row), 1.3f, end = true)
        // Here formatMoney gets 0 as its second argument, but the card calls it with the value
        // alone.
        if (units) Cell(row.units?.let { formatMoney(it, 0) } ?: "", 0.8f, end = true)
        Cell(row.posted?.let { Formats.listText(it) } ?: "—", 1.1f)
        // Units and entered add optional cells, so every line of one table needs the same two
        // flags or its cells will not line up.
        if (entered) Cell(row.entered?.let { Formats.listText(it) } ?: "—", 1.1f)
    }
    // The divider sits outside the Row, so it is neither dimmed for void entries nor part of the
    // click area.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
}

@Composable
private fun RowCard(row: DayBookRow, units: Boolean, open: (() -> Unit)?) {
    // Padding is applied before alpha and clickable, so the 4dp gap around the card is not
    // clickable, unlike the line's padding.
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .alpha(if (row.void) 0.45f else 1f)
            .then(if (open != null) Modifier.clickable(
                onClickLabel = "Open ${row.kind} ${row.code}", onClick = open,
            ) else Modifier),
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Mark(row)
                // Weight 1 gives this inner row the space left after the mark, so SpaceBetween
                // pushes the amount to the right edge.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("${row.kind} · ${row.code}", style = MaterialTheme.typography.labelLarge)
                    Text(amountText(row), style = MaterialTheme.typography.bodyMedium)
                }
            }
            Text(row.party ?: "—", style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                Text(row.date?.let { Formats.listText(it) } ?: "—", style = MaterialTheme.typography.bodySmall)
                Text(statusText(row), style = MaterialTheme.typography.bodySmall)
            }
            // The posted and entered dates, plus units when the flag is on, share one line joined
            // by middle dots, each shown as a dash when missing.
            Text(
                "posted ${row.posted?.let { Formats.listText(it) } ?: "—"} · entered ${row.entered?.let { Formats.listText(it) } ?: "—"}" +
                    (if (units) " · units ${row.units?.let { formatMoney(it) } ?: "—"}" else ""),
                style = MaterialTheme.typography.bodySmall,
            )
            // When createdBy is null the creator line is left out entirely rather than shown with
            // a dash.
            row.createdBy?.let {
                Text("created by $it", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
