/*
 * Builds the Export, Import and Batch menu items for a list screen and returns them with a
 * composable block that draws the dialogs those items open. Menu lambdas only set remembered
 * state: confirmCap, pending and batch. The dialog block reads that state on the next composition
 * and then acts, so a click never starts an upload or an over-cap export directly. All network and
 * file work goes through attempt. It raises the shared busy flag, which greys out the Export and
 * Import menus until the work ends, and posts the work's result text or server error as a notice.
 */
package com.dratetor.gen2.ui.data

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.dratetor.gen2.ui.common.ConfirmDialog
import com.dratetor.gen2.ui.common.LocalNotices
import com.dratetor.gen2.ui.common.MoreItem
import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.crud.ListController
import com.dratetor.gen2.ui.crud.cellText
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.platform.PickedFile
import com.dratetor.gen2.ui.platform.pickFile
import com.dratetor.gen2.ui.platform.saveFile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * The export, import and batch menu items for a List screen, plus the
 * dialogs they open. Every screen can export its rows as a CSV on the
 * device; screens with a server-paged, unlinked list can also start
 * server-side exports and imports when access allows it. The batch dialogs
 * are shown through [BatchSheet].
 */
@Composable
fun rememberListTransfers(list: ListController, screen: ExportScreen?, blocked: Boolean = false): ListTransfers {
    val api = koinInject<TransferApi>()
    val appScope = koinInject<CoroutineScope>()
    val notices = LocalNotices.current
    val access = LocalDataAccess.current
    val state by list.uiState.collectAsState()
    // Shared by every attempt call: set before launch and cleared in its finally. The Batch menu
    // ignores it.
    val busy = remember { mutableStateOf(false) }
    val confirmCap = remember { mutableStateOf(false) }
    // A picked CSV waiting for the one final approval before it is sent.
    val pending = remember { mutableStateOf<PickedFile?>(null) }
    // The open batch dialog, if any.
    val batch = remember { mutableStateOf<BatchRequest?>(null) }
    // With no access in scope, every checkpoint counts as not held, so no server-side items appear.
    val holds = remember(access) { { checkpoint: String -> access?.holds?.invoke(checkpoint) == true } }
    val total = state.totalRows
    // Server-side items need a screen, a list that is not linked, and server paging. Each item
    // also needs its checkpoint to be held.
    val remoteEligible = screen != null && !list.linked && list.serverPaged

    // Client-side export: up to EXPORT_ROW_CAP rows from the list controller,
    // saved as a CSV file.
    val exportLocal = remember(appScope, notices, list) {
        {
            attempt(appScope, busy, notices) {
                val rows = list.exportRows(EXPORT_ROW_CAP)
                val columns = list.csvColumns(rows)
                saveFile(
                    exportFilename(list.spec.label + " list", "csv"),
                    "text/csv",
                    csvBytes(
                        columns = columns.map { it.label },
                        rows = rows.map { row -> columns.map { cellText(list.context, row, it) } },
                    ),
                )
                null
            }
        }
    }
    // For example, 12,000 matching rows opens the cap warning first, while exactly 10,000 exports
    // at once.
    val exportClick = remember(total, exportLocal) {
        { if (total > EXPORT_ROW_CAP) confirmCap.value = true else exportLocal() }
    }

    // Rebuilt on every composition. The remember calls in the loop below stay in a stable order
    // because FatCsvLayout.entries is a fixed set.
    val export = mutableListOf(MoreItem("CSV", exportClick))
    val request = list.exportRequest()
    if (remoteEligible && request != null && holds(EXPORT_CHECKPOINT)) {
        FatCsvLayout.entries.forEach { layout ->
            export.add(MoreItem("CSV per row, ${layout.label} (zip)", remember(appScope, notices, total, api, screen, request, layout) {
                { attempt(appScope, busy, notices) { exportStartedText(total, api.startExport(screen, request, layout.wire), false) } }
            }))
        }
        if (screen.importable) {
            export.add(MoreItem("CSV for import", remember(appScope, notices, total, api, screen, request) {
                { attempt(appScope, busy, notices) { exportStartedText(total, api.startExport(screen, request, "import"), true) } }
            }))
        }
    }
    // Above the cap the note says how many of the total will be written, otherwise it gives the
    // plain row count.
    val exportNote = if (total > EXPORT_ROW_CAP) "First ${grouped(EXPORT_ROW_CAP)} of ${grouped(total)} rows" else rowsText(total)

    val items = mutableListOf(MoreItem("Export", items = export, summary = exportNote, disabled = blocked || busy.value))
    val mayImport = remoteEligible && screen.importable && holds(IMPORT_CHECKPOINT)
    if (mayImport) {
        // Uploading only stores the picked file in pending; the confirm dialog below does the
        // sending. A cancelled pick returns null and leaves pending unchanged.
        val importSub = listOf(
            MoreItem("Upload CSV…", remember(appScope) {
                { appScope.launch { pickFile(".csv,text/csv")?.let { pending.value = it } } }
            }),
            MoreItem("Template (CSV)", remember(appScope, notices, api, screen) {
                { attempt(appScope, busy, notices) { api.downloadTemplate(screen); null } }
            }),
        )
        items.add(MoreItem("Import", items = importSub, disabled = blocked || busy.value))
        // Create opens the sheet with no keys. Update passes the pids of the rows currently
        // loaded, dropping null or empty ones, and is disabled when no rows are loaded.
        val batchSub = listOf(
            MoreItem("Create", remember { { batch.value = BatchRequest(update = false, pids = emptyList()) } }),
            MoreItem(
                "Update",
                remember(state) { { batch.value = BatchRequest(update = true, pids = state.rows.mapNotNull { row -> row.pid()?.takeIf(String::isNotEmpty) }) } },
                disabled = state.rows.isEmpty(),
            ),
        )
        items.add(MoreItem("Batch", items = batchSub, disabled = blocked))
    }

    // The trailing lambda is the composable that must be placed in the screen for any of the
    // dialogs to appear.
    return ListTransfers(items) {
        ConfirmDialog(
            open = confirmCap.value,
            title = "Export anyway?",
            message = "This screen matches ${grouped(total)} rows. Only the first ${grouped(EXPORT_ROW_CAP)} will be exported, in the order shown.",
            confirmLabel = "Export",
            dismissLabel = "Cancel",
            onConfirm = remember(exportLocal) { { confirmCap.value = false; exportLocal() } },
            onDismiss = remember { { confirmCap.value = false } },
        )
        // Read once per composition, so the title and onConfirm refer to the same file. The
        // remember below is keyed on it so the lambda never sends a stale file.
        val target = pending.value
        if (screen != null) {
            ConfirmDialog(
                open = target != null,
                title = "Import ${target?.name ?: ""} into ${screen.label}?",
                message = "Each row changes the record its key finds, or is created. Blank cells change nothing.",
                confirmLabel = "Import",
                dismissLabel = "Cancel",
                onConfirm = remember(target, appScope, notices, screen, api) {
                    {
                        // Cleared before the upload starts so the dialog closes at once and a
                        // second confirm cannot send the file again.
                        pending.value = null
                        if (target != null) attempt(appScope, busy, notices) {
                            importStartedText(screen, api.startImport(screen, target.name, target.bytes))
                        }
                    }
                },
                onDismiss = remember { { pending.value = null } },
            )
            // The batch state is only set from the Batch menu, which exists only when a screen is
            // present.
            batch.value?.let { request ->
                BatchSheet(screen, request, onClose = remember { { batch.value = null } })
            }
        }
    }
}

/**
 * Runs work in the injected app scope with busy raised. busy is set before launch so the menus
 * disable on the next composition, and the finally block lowers it however the work ends. Only a
 * ServerException is turned into a notice.
 */
private fun attempt(
    appScope: CoroutineScope,
    busy: MutableState<Boolean>,
    notices: Notices?,
    work: suspend () -> String?,
) {
    busy.value = true
    appScope.launch {
        try {
            // A null or empty result shows nothing, and so does a missing Notices.
            work()?.takeIf(String::isNotEmpty)?.let { notices?.show(it) }
        } catch (error: ServerException) {
            notices?.show(error.message ?: "")
        } finally {
            busy.value = false
        }
    }
}

/**
 * The most rows a device-side CSV export writes. It is also the threshold for the cap warning and
 * the "First … of …" note.
 */
const val EXPORT_ROW_CAP = 10_000
