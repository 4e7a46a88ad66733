package com.dratetor.gen2.ui.scout

import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.data.csvBytes
import com.dratetor.gen2.ui.data.exportFilename
import com.dratetor.gen2.ui.platform.saveFile

/**
 * Export the result rows to a CSV file, with the columns' labels as the
 * header and each cell formatted for its column.
 *
 * @param ran What ran, whose table labels and formats the columns
 */
internal suspend fun exportItems(
    viewModel: ScoutViewModel,
    results: ScoutResults,
    notices: Notices?,
    state: ScoutUiState,
    catalogue: ScoutCatalogue,
    ran: Ran
) {
    // Any failure, reading rows or saving the file, becomes a notice instead of being thrown.
    try {
        val rows = viewModel.exportRows()
        val columns = results.columns
        // The file is named after the scout, or "Scout" when it has no name.
        val filename = exportFilename(state.name ?: "Scout", "csv")
        // Labels and formats come from ran.table, the table the rows came from.
        val headers = columns.map { column -> resultLabel(catalogue, ran.table, column.key) }
        // A row shorter than the columns passes null to formatCell for each missing index, so
        // every line has one cell per header.
        val lines = rows.map { row ->
            columns.indices.map { index -> formatCell(row.cells.getOrNull(index), columns[index], catalogue, ran.table) }
        }

        saveFile(filename, "text/csv", csvBytes(headers, lines))
    } catch (e: Exception) {
        notices?.show(viewModel.messageOf(e))
    }
}
