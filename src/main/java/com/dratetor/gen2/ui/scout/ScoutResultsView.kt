/*
 * Renders the outcome of a scout run: an error alert, or a spinner or prompt when there are no
 * results yet, otherwise a count strip with export, an optional stale notice, the rows, and a
 * pager footer. Paging is driven entirely by the caller: the view reads state.page and
 * state.draft.pageSize, reports changes through onPage and onPageSize, and draws results.rows
 * exactly as given. The range label and page bounds come from totalRows and the page size, not
 * from the length of the row list. Keyboard paging is registered through ShortcutPager with the
 * same bounds the footer buttons use.
 */
package com.dratetor.gen2.ui.scout

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.MoreItem
import com.dratetor.gen2.ui.common.MoreMenu
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption
import com.dratetor.gen2.ui.crud.SmallWidth
import com.dratetor.gen2.ui.crud.windowWidth
import com.dratetor.gen2.ui.format.formatMoney
import com.dratetor.gen2.ui.keys.Pager
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.keys.ShortcutPager

/** Open one scout result: the callback wrapped with the captured pid. */
private fun opener(onOpen: ((String) -> Unit)?, pid: String?): (() -> Unit)? =
    if (onOpen != null && pid != null) ({ onOpen(pid) }) else null

/**
 * The matches table (desktop) / result cards (narrow) with a pager beneath:
 * rows-per-page plus first/previous/next/last buttons.
 * A results strip above shows the total count and export; a clean browse nudge
 * shows before the first run, and new criteria show a notice until re-run.
 */
@Composable
internal fun ScoutResultsView(
    catalogue: ScoutCatalogue,
    table: String,
    state: ScoutUiState,
    onPage: (Int) -> Unit,
    onPageSize: (Int) -> Unit,
    onOpen: ((String) -> Unit)?,
    exportItems: List<MoreItem>,
) {
    // A run error outranks everything, including any results still held in state; the early return
    // also means no pager shortcuts are registered.
    if (state.runError != null) {
        Alert(state.runError, AlertKind.ERROR)
        return
    }
    val results = state.results
    // Before any results exist, the spinner appears only while a run is in progress; otherwise the
    // prompt invites a first run, and again no pager shortcuts are registered.
    if (results == null) {
        if (state.running) {
            Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp))
            }
        } else {
            Text(
                "Run the scout to see what it finds.", color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(vertical = 16.dp),
            )
        }
        return
    }
    // Ceiling division with a floor of one page. For example, 45 rows at 20 per page gives (45 +
    // 19) / 20 = 3 pages. With 0 rows, (0 + 19) / 20 = 0 is raised to 1, so the last page index is
    // 0.
    val pageCount = maxOf(1, (results.totalRows + state.draft.pageSize - 1) / state.draft.pageSize)
    // Previous and next repeat the button guards so a shortcut cannot step outside 0..pageCount-1.
    // First and last always call onPage, even when already on that page.
    ShortcutPager(Pager(
        first = { onPage(0) },
        previous = { if (state.page > 0) onPage(state.page - 1) },
        next = { if (state.page < pageCount - 1) onPage(state.page + 1) },
        last = { onPage(pageCount - 1) },
    ))

    val columns = results.columns
    // Labels are built once and shared by the card rows and the table header; index i in labels
    // lines up with index i in columns.
    val labels = columns.map { resultLabel(catalogue, table, it.key) }
    // getOrNull means a row with fewer cells than columns hands null to formatCell instead of
    // throwing. Extra cells are never read, because callers index by column.
    fun cell(row: ScoutResultRow, i: Int): String =
        formatCell(row.cells.getOrNull(i), columns[i], catalogue, table)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The results strip: the total count, the spinner while (re)running,
        // and the table's export.
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // The total goes through formatMoney with 0 as its second argument. The word is
            // singular only for exactly 1, so both 0 and 2 read "results".
            Text(
                "${formatMoney(results.totalRows.toString(), 0)} ${if (results.totalRows == 1) "result" else "results"}",
                style = MaterialTheme.typography.titleMedium,
            )
            // The no-results case has already returned, so this small spinner only appears during
            // a re-run while older results stay visible.
            if (state.running) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            }
            // The weighted spacer pushes the export menu to the end of the line when everything
            // fits on one line.
            Spacer(Modifier.weight(1f))
            // Export is offered but disabled when the run found nothing.
            MoreMenu(exportItems, disabled = results.totalRows == 0)
        }
        // The stale notice sits above the old results rather than replacing them, so they stay
        // readable until the scout is run again.
        if (state.stale) {
            Alert(
                "The scout has changed since these results. Run it again to see what it finds now.",
                AlertKind.INFO,
            )
        }
        Surface(
            Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.small,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column {
                // The layout is chosen on each composition from the current window width: cards
                // below SmallWidth, a table otherwise.
                if (windowWidth() < SmallWidth) {
                    Column(
                        Modifier.fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Both layouts show the same empty message; in the table layout the header
                        // row still appears above it.
                        if (results.rows.isEmpty()) {
                            Text("Nothing matches.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        for (row in results.rows) {
                            // opener returns null when either the callback or the row's pid is
                            // missing; such a row is then neither clickable nor given a shortcut.
                            val open = opener(onOpen, row.pid)
                            val cardModifier = if (open != null) {
                                // The same open lambda serves both the click and the keyboard
                                // shortcut, so both open the same pid.
                                Modifier.fillMaxWidth().clickable { open() }.shortcut(open)
                            } else {
                                Modifier.fillMaxWidth()
                            }
                            OutlinedCard(cardModifier) {
                                Column(
                                    Modifier.padding(16.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    // Each card lists one label/value pair per column. The value
                                    // takes the remaining width and is end-aligned, so values line
                                    // up down the card.
                                    labels.forEachIndexed { i, label ->
                                        Row(
                                            Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                                            verticalAlignment = Alignment.Top,
                                        ) {
                                            Text(
                                                label,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.labelSmall,
                                            )
                                            Text(
                                                cell(row, i),
                                                modifier = Modifier.weight(1f),
                                                textAlign = TextAlign.End,
                                                style = MaterialTheme.typography.bodyMedium,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Header cells use the same weight(1f), 12 dp spacing and horizontal padding
                    // as the body rows, which keeps header and body columns the same width.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A numeric column is end-aligned in both header and body, so its label
                        // sits over its figures.
                        labels.forEachIndexed { i, label ->
                            Text(
                                label,
                                modifier = Modifier.weight(1f),
                                textAlign = if (columns[i].numeric()) TextAlign.End else TextAlign.Start,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                    if (results.rows.isEmpty()) {
                        Text(
                            "Nothing matches.",
                            modifier = Modifier.padding(12.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    for (row in results.rows) {
                        val open = opener(onOpen, row.pid)
                        val rowModifier = if (open != null) {
                            Modifier.fillMaxWidth().clickable { open() }.shortcut(open)
                        } else {
                            Modifier.fillMaxWidth()
                        }
                        // Padding is applied after clickable and shortcut, so the clickable area
                        // covers the whole padded row.
                        Row(
                            rowModifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Columns drive the loop, not row.cells, so every row renders exactly
                            // one cell per column.
                            columns.forEachIndexed { i, _ ->
                                Text(
                                    cell(row, i),
                                    modifier = Modifier.weight(1f),
                                    textAlign = if (columns[i].numeric()) TextAlign.End else TextAlign.Start,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                        // A divider follows every row, including the last one, and then a further
                        // divider opens the pager.
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // The pager: rows-per-page beside the range label
                // and first/previous/next/last buttons.
                FlowRow(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Rows per page",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Option keys and the current value are decimal strings of the page sizes; the
                    // chosen key is turned back into a number with toInt before reaching
                    // onPageSize.
                    SelectField(
                        label = "Rows per page",
                        value = state.draft.pageSize.toString(),
                        options = PAGE_SIZES.map { SelectOption(it.toString(), it.toString()) },
                        onSelect = { onPageSize(it.toInt()) },
                        compact = true,
                    )
                    Spacer(Modifier.weight(1f))
                    // The range is 1-based and clamped to the total. For example, page index 2 at
                    // 20 per page with 45 rows gives from = 41 and to = min(45, 60) = 45, which
                    // reads "41–45 of 45". With 0 rows it reads "0–0 of 0".
                    val from = if (results.totalRows == 0) 0 else state.page * state.draft.pageSize + 1
                    val to = minOf(results.totalRows, (state.page + 1) * state.draft.pageSize)
                    Text(
                        "$from–$to of ${formatMoney(results.totalRows.toString(), 0)}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // First and previous are disabled on page 0, and next and last are
                        // disabled on index pageCount - 1. With a single page, all four buttons
                        // are disabled.
                        PageButton(
                            contentDescription = "First page",
                            symbol = "«",
                            enabled = state.page > 0, onClick = { onPage(0) },
                        )
                        // This lambda has no bounds check of its own; stepping below page 0 is
                        // prevented only by enabled being false on the first page.
                        PageButton(
                            contentDescription = "Previous page",
                            symbol = "‹",
                            enabled = state.page > 0,
                            onClick = { onPage(state.page - 1) },
                        )
                        // Next relies on enabled in the same way, using the pageCount computed
                        // from totalRows, so it stops on the last page even if a page holds fewer
                        // rows.
                        PageButton(
                            contentDescription = "Next page",
                            symbol = "›",
                            enabled = state.page < pageCount - 1,
                            onClick = { onPage(state.page + 1) },
                        )
                        PageButton(
                            contentDescription = "Last page",
                            symbol = "»",
                            enabled = state.page < pageCount - 1,
                            onClick = { onPage(pageCount - 1) },
                        )
                    }
                }
            }
        }
    }
}
