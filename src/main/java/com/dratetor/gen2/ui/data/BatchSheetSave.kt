/*
 * Encodes the sheet headers and given rows as CSV, starts a server import, then shows a notice and
 * closes; a ServerException message goes to saveError.
 */
package com.dratetor.gen2.ui.data

import androidx.compose.runtime.MutableState

import com.dratetor.gen2.ui.common.Notices

internal suspend fun batchSheetSave(
    screen: ExportScreen,
    update: Boolean,
    api: TransferApi,
    sheet: SheetModel,
    rows: List<List<String>>,
    notices: Notices?,
    onClose: () -> Unit,
    saveError: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        val name = "${slugOf(screen.label, "batch")}-batch-${if (update) "update" else "create"}.csv"
        val bytes = csvBytes(sheet.getHeaders(), rows)
        val result = api.startImport(screen, name, bytes)
        notices?.show(importStartedText(screen, result))
        onClose()
    } catch (e: ServerException) {
        saveError.value = e.message
    } finally {
        // Runs on success and on any exception, so the saving flag never stays set.
        saving.value = false
    }
}
