package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.common.ConfirmDialog
import com.dratetor.gen2.ui.common.BackToTop
import com.dratetor.gen2.ui.common.MoreMenu
import com.dratetor.gen2.ui.common.LocalNotices
import com.dratetor.gen2.ui.data.HistoryDialog
import com.dratetor.gen2.ui.data.HistoryRow
import com.dratetor.gen2.ui.data.historyEntities
import com.dratetor.gen2.ui.guard.LocalLeaveGuard
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.messages.ShownError
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

@Composable
fun CrudRowScreen(
    spec: EntitySpec,
    key: RowKey,
    onDone: () -> Unit,
    onStep: (String) -> Unit,
) {
    // The key gives each spec and row its own view model. A row without a pid gets the key suffix
    // "null", so all new rows of one spec share an instance.
    val vm: EntityRowViewModel = koinViewModel(
        key = "row:${spec.name}:${key.pid}",
        parameters = { parametersOf(spec, key) },
    )
    val s by vm.uiState.collectAsStateWithLifecycle()
    val registry: EntityRegistry = koinInject()
    val trails: RowTrails = koinInject()
    val notices = LocalNotices.current
    val guard = LocalLeaveGuard.current
    // The row's position in its trail; null when the row has none.
    val trail = remember(key.pid) { trails.of(spec.name, key.pid) }

    // The back-to-top arrow measures against the bottom of the action row.
    val scroll = rememberScrollState()
    var actionsBottom by remember { mutableIntStateOf(0) }
    var history by remember { mutableStateOf(false) }
    // Shows the pending notice; when the row is done, leaves the screen after the notice is queued.
    LaunchedEffect(s.notice, s.done) {
        s.notice?.let { notices?.show(it) }
        if (s.done) onDone() else s.notice?.let { vm.noticeShown() }
    }
    Box(Modifier.fillMaxSize()) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
    // Back button and, under a trail, the stepper for an existing row.
    if (key.pid != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onDone, Modifier.shortcut(onDone)) { Text("Back") }
            Spacer(Modifier.weight(1f))
            trail?.let { RowStepper(spec, it, onStep) }
        }
    }
    if (s.loading || s.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    val form = s.form
    // An open form replaces the details view. Any message appears above the form.
    if (form != null) {
        s.message?.let {
            ShownError(it)
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        CrudForm(form, vm::closeForm)
    } else {
        val row = s.row
        if (row == null) {
            s.message?.let {
                ShownError(it)
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            // Without a loaded row, only the message is drawn.
            return@Column
        }
        val title = rowTitle(spec, row, registry.names)
        Row(
            Modifier
                .fillMaxWidth()
                .onGloballyPositioned { actionsBottom = (it.positionInParent().y + it.size.height).toInt() },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("${spec.label} — $title", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            if (!spec.readOnly) {
                // When a leave guard is present, editing starts only through it.
                val startEdit = { if (guard != null) guard.guard { vm.edit() } else vm.edit() }
                // The button and its shortcut are both disabled while busy.
                TextButton(startEdit, Modifier.shortcut(startEdit, enabled = !s.busy), enabled = !s.busy) { Text("Edit") }
                TextButton(
                    vm::askDelete,
                    Modifier.shortcut(vm::askDelete, enabled = !s.busy),
                    enabled = !s.busy,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text("Delete") }
            }
            // One More menu for the secondary actions (see recordMore).
            val pid = pid(row).orEmpty()
            val busy = s.busy
            MoreMenu(recordMore(spec, pid, busy, openHistory = { history = true }))
        }
        s.message?.let {
            ShownError(it)
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        val related = spec.collections
        // Tabs: the record plus one tab per related collection. The remembered index is clamped
        // into range.
        val tab = s.tab.coerceIn(0, related.size)
        val tabLabels = listOf("Details") + related.map { it.label }
        RowTabs(tabLabels, tab, vm::onTab)

        if (tab == 0) {
            RowDetails(spec, row, registry.names)
        } else {
            // Shift by one because tab 0 is the Details tab.
            val coll = related[tab - 1]
            // Keyed by collection name so switching tabs discards the previous editor's remembered
            // state instead of reusing it for another collection.
            androidx.compose.runtime.key(coll.name) {
                // Many-to-many collections are edited as memberships; others as a related list.
                if (coll.kind == RelationKind.MANY_TO_MANY) ManyToManyEditor(spec, row, coll)
                else RelatedList(spec, row, coll)
            }
        }

        // A single history row for this record; index 0 selects it.
        if (history) HistoryDialog(spec.label, listOf(HistoryRow(spec.name, pid(row).orEmpty())), historyEntities(spec), 0, onDismiss = { history = false })

        ConfirmDialog(
            visible = s.confirmingDelete,
            title = "Delete ${spec.label}?",
            message = "$title will be deleted. This cannot be undone.",
            confirmLabel = "Delete",
            dismissLabel = "Cancel",
            destructive = true,
            busy = s.busy,
            onConfirm = { vm.delete() },
            onDismiss = vm::dismissDelete,
        )
    }
    } // Column
    BackToTop(scroll, actionsBottom)
    } // Box
}

