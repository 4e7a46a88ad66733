package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.data.AuditRecord
import com.dratetor.gen2.ui.data.AuditSave
import com.dratetor.gen2.ui.data.HistoryReader
import com.dratetor.gen2.ui.data.HistoryRow
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.messages.ShownError
import org.koin.compose.koinInject

/**
 * The entities whose audit records make up a row's history: the entity itself, then the targets
 * of its collections, whose rows are saved from its screen.
 */
fun historyEntities(spec: EntitySpec): List<String> =
    (listOf(spec.name) + spec.collections.map { it.target }).distinct()

/**
 * The change history of [rows], newest save first, read through [HistoryReader]. Each save shows
 * when, by whom and through what it was made and the field changes it made to these rows; opening
 * a save reads every change it made to [entities]. The records of `rows[selected]` lead within
 * each save. [onDismiss] closes the dialog.
 */
@Composable
fun HistoryDialog(
    title: String,
    rows: List<HistoryRow>,
    entities: List<String>,
    selected: Int,
    onDismiss: () -> Unit,
) {
    val reader = koinInject<HistoryReader>()
    val registry = koinInject<EntityRegistry>()
    var saves by remember(rows) { mutableStateOf<List<AuditSave>?>(null) }
    var capped by remember(rows) { mutableStateOf(false) }
    var message by remember(rows) { mutableStateOf<String?>(null) }
    // The details of each opened save, by its transaction id.
    val opened = remember(rows) { mutableStateMapOf<String, List<AuditRecord>?>() }
    val anchor = rows.getOrNull(selected)?.pid

    LaunchedEffect(reader, rows) {
        try {
            val (read, more) = reader.saves(rows)
            saves = read
            capped = more
        } catch (e: ServerException) {
            message = e.message
            saves = emptyList()
        }
    }
    // A save's details are read once, the first time it is opened.
    val details = opened.keys.filter { opened[it] == null }
    LaunchedEffect(details) {
        for (txn in details) {
            opened[txn] = try {
                reader.details(txn, entities)
            } catch (e: ServerException) {
                message = e.message
                emptyList()
            }
        }
    }

    AppDialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.padding(24.dp).widthIn(max = 900.dp).fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 6.dp,
        ) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("History — $title", style = MaterialTheme.typography.titleLarge)
                message?.let {
                    ShownError(it)
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                val shown = saves
                Column(
                    Modifier.heightIn(max = 600.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    when {
                        shown == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
                        shown.isEmpty() -> Text("No changes recorded.")
                        else -> shown.forEach { save ->
                            val via = save.via?.let { " via $it" }.orEmpty()
                            Text(
                                "${save.tstamp} · ${save.actor} (${save.actorKind})$via",
                                style = MaterialTheme.typography.titleSmall,
                                modifier = Modifier.clickable {
                                    if (save.txn in opened) opened.remove(save.txn) else opened[save.txn] = null
                                },
                            )
                            val records = if (save.txn in opened) opened[save.txn] else save.own
                            if (records == null) LinearProgressIndicator(Modifier.fillMaxWidth())
                            else records.sortedByDescending { it.refPid == anchor }.forEach { record ->
                                RecordChanges(record, registry.names)
                            }
                            HorizontalDivider()
                        }
                    }
                    if (capped) Text("Only the latest 100 changes of each record are shown.")
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onDismiss) { Text("Close") }
                }
            }
        }
    }
}

/** One audit record: its action on the entity, then one line per changed field. */
@Composable
private fun RecordChanges(record: AuditRecord, names: EntityNames) {
    Column(Modifier.padding(start = 12.dp)) {
        Text("${record.action} ${entityLabel(record.entity, names)}", style = MaterialTheme.typography.bodyMedium)
        record.changes.forEach { change ->
            Text(
                "${fieldLabel(record.entity, change.field, names)}: ${change.oldValue.orEmpty()} → ${change.newValue.orEmpty()}",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 12.dp),
            )
        }
    }
}
