/*
 * Shows one entity row, driven by a view model from Koin whose UI state picks the view: an open
 * edit form, an error when no row is loaded, or the row view with its header, action buttons,
 * tabs, history dialog and delete confirmation. The view model owns the row data, while this
 * screen keeps only layout state such as scroll, the action row's bottom edge and whether history
 * is open. RowStepper moves through the row's trail by launching a step coroutine that hands the
 * next key to onStep. recordMore builds the secondary menu and runs export downloads in an
 * app-wide scope injected by Koin. RowTabs and RowDetails draw the tab strip and a grid of fields
 * whose column count follows the window width.
 */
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
import com.dratetor.gen2.ui.data.HistoryRow
import com.dratetor.gen2.ui.guard.LocalLeaveGuard
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.messages.ShownError
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import com.dratetor.gen2.ui.format.formatMoney
import com.dratetor.gen2.ui.keys.Pager
import com.dratetor.gen2.ui.keys.ShortcutPager
import kotlinx.coroutines.launch
import com.dratetor.gen2.ui.common.MoreItem
import com.dratetor.gen2.ui.data.ExportScreen
import com.dratetor.gen2.ui.data.LocalDataAccess
import com.dratetor.gen2.ui.data.RecordFile
import com.dratetor.gen2.ui.data.TransferApi
import kotlinx.coroutines.CoroutineScope

@Composable
fun CrudRowScreen(
    spec: EntitySpec,
    key: RowKey,
    onDone: () -> Unit,
    onStep: (String) -> Unit,
) {
    // The key joins entity name and pid, so each row gets its own view model instance; a null pid
    // turns into the text "null" inside the key.
    val vm: EntityRowViewModel = koinViewModel(
        key = "row:${spec.name}:${key.pid}",
        parameters = { parametersOf(spec, key) },
    )
    // Collection pauses while the lifecycle is below STARTED, so `s` can lag behind the view model
    // when the screen is in the background.
    val s by vm.uiState.collectAsStateWithLifecycle()
    val registry: EntityRegistry = koinInject()
    val trails: RowTrails = koinInject()
    val notices = LocalNotices.current
    val guard = LocalLeaveGuard.current
    // The row's position in its trail; null when the row has none.
    val trail = remember(key.pid) { trails.of(spec.name, key.pid) }

    // The back-to-top arrow measures against the bottom of the action row.
    val scroll = rememberScrollState()
    // Stays 0 until the action row is first laid out; the form and error branches never set it, so
    // it keeps the last measured value.
    var actionsBottom by remember { mutableIntStateOf(0) }
    // Kept here rather than in the view model, so an open history dialog is lost if this
    // composable leaves composition.
    var history by remember { mutableStateOf(false) }
    // Shows the pending notice; when the row is done, leaves the screen after the notice is queued.
    LaunchedEffect(s.notice, s.done) {
        // When no notice host is provided, the notice is not shown but is still acknowledged
        // below.
        s.notice?.let { notices?.show(it) }
        // When done, the notice is not acknowledged, because the screen is leaving; otherwise
        // acknowledging clears it so the effect does not show it twice.
        if (s.done) onDone() else s.notice?.let { vm.noticeShown() }
    }
    // The Box lets BackToTop float over the scrolling column instead of scrolling with it.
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
            // The same onDone is bound to both the click and the keyboard shortcut.
            TextButton(onDone, Modifier.shortcut(onDone)) { Text("Back") }
            Spacer(Modifier.weight(1f))
            trail?.let { RowStepper(spec, it, onStep) }
        }
    }
    // One progress bar covers both the first load and any running action.
    if (s.loading || s.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    val form = s.form
    // An open form replaces the whole row view; closeForm is passed in so the form can return to
    // it.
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
            // Ends only the Column's content; BackToTop sits outside the Column, so it is still
            // composed.
            return@Column
        }
        // Computed once and reused in the header and in the delete confirmation text.
        val title = rowTitle(spec, row, registry.names)
        // Records the row's bottom edge in pixels within its parent, e.g. y of 48 and height of 40
        // give 88, which BackToTop uses.
        Row(
            Modifier
                .fillMaxWidth()
                .onGloballyPositioned { actionsBottom = (it.positionInParent().y + it.size.height).toInt() },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("${spec.label} — $title", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            if (!spec.readOnly) {
                // Remembered per view model so the edit action keeps the same identity across
                // recompositions.
                val editRow = remember(vm) { EditRowAction(vm) }
                // With a leave guard present, the edit starts only if the guard lets the user
                // proceed.
                val startEdit = { if (guard != null) guard.guard(proceed = editRow) else editRow() }
                // The busy flag disables both the button and its shortcut, so an edit cannot start
                // during a running action.
                TextButton(startEdit, Modifier.shortcut(startEdit, enabled = !s.busy), enabled = !s.busy) { Text("Edit") }
                TextButton(
                    vm::askDelete,
                    Modifier.shortcut(vm::askDelete, enabled = !s.busy),
                    enabled = !s.busy,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text("Delete") }
            }
            // One More menu for the secondary actions (see recordMore).
            MoreMenu(recordMore(spec, pid(row).orEmpty(), s.busy, openHistory = { history = true }))
        }
        // In row view the message sits under the header, so the buttons stay in place.
        s.message?.let {
            ShownError(it)
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        val related = spec.collections
        // Tabs: the record plus one tab per related collection. The remembered index is clamped
        // into range.
        val tab = s.tab.coerceIn(0, related.size)
        // Index 0 is always Details and index i is related[i - 1]; with two collections tab ranges
        // over 0..2, so a stored 5 is clamped to 2 and shows the second collection.
        val tabLabels = listOf("Details") + related.map { it.label }
        RowTabs(tabLabels, tab, vm::onTab)

        if (tab == 0) {
            RowDetails(spec, row, registry.names)
        } else {
            // Safe to subtract here because tab is at least 1 and at most related.size.
            val coll = related[tab - 1]
            // Keying by collection name gives each tab its own group, so state remembered inside
            // one editor does not carry over into another.
            androidx.compose.runtime.key(coll.name) {
                // Many-to-many collections are edited as memberships; others as a related list.
                if (coll.kind == RelationKind.MANY_TO_MANY) ManyToManyEditor(spec, row, coll)
                else RelatedList(spec, row, coll)
            }
        }

        // Opens history for just this row, starting at index 0; a row without a pid is passed as
        // an empty string.
        if (history) HistoryDialog(spec.label, listOf(HistoryRow(spec.name, pid(row).orEmpty())), historyEntities(spec), 0, onDismiss = { history = false })

        // Always composed; the open flag from the view model decides whether it shows, and busy
        // holds it during the delete.
        ConfirmDialog(
            open = s.confirmingDelete,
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
    // Gets the scroll state and the action row's bottom edge so it can tell when the header has
    // scrolled out of view.
    BackToTop(scroll, actionsBottom)
    } // Box
}

// Wrapping row of selectable tabs with a divider underneath.
@Composable
fun RowTabs(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // Stacks the wrapping tabs above one divider that spans the full width.
    Column {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Each label becomes one tab, and its position in the list is the index passed to
            // onSelect.
            labels.forEachIndexed { i, label ->
                val isSel = i == selected
                // Remembered per callback and index, so the click and shortcut handlers keep a
                // stable identity.
                val onThis = remember(onSelect, i) { { onSelect(i) } }
                // Intrinsic max width sizes each tab to its label, so the underline below is
                // exactly as wide as the text area.
                Column(
                    modifier = Modifier
                        .width(IntrinsicSize.Max)
                        .semantics {
                            // Tab role, selected state and label let accessibility services read
                            // the strip as tabs.
                            role = Role.Tab
                            this.selected = isSel
                            this.contentDescription = label
                        }
                        .clickable(onClick = onThis)
                        .shortcut(onThis)
                        .padding(top = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        label,
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = if (isSel) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // Unselected tabs still draw a 2 dp fully transparent bar, so every tab keeps
                    // the same height and the labels line up.
                    Box(
                        modifier = Modifier
                            .padding(top = 10.dp)
                            .height(2.dp)
                            .fillMaxWidth()
                            .background(
                                if (isSel) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.surface.copy(alpha = 0f),
                            ),
                    )
                }
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}

/** The readable fields of a row, the lock field left out, laid out by [RowDetailsContent]. */
@Composable
fun RowDetails(spec: EntitySpec, row: JsonObject, names: EntityNames) =
    RowDetailsContent(spec.fields.filter { it.readable && it.name != LOCK_FIELD }, spec, row, names)

// Lays out the detail fields of one row, in lines of a number of fields chosen by the window width.
@Composable
private fun RowDetailsContent(fields: List<FieldSpec>, spec: EntitySpec, row: JsonObject, names: EntityNames) {
    // Read once per composition; a resize recomposes the grid with a new per-line count.
    val windowWidth = windowWidth()
    Box(Modifier.fillMaxWidth().padding(12.dp)) {
        // Number of label/value pairs per line, grows with the window width.
        val perLine = when {
            // At least MediumWidth gives 3 columns and at least SmallWidth gives 2; narrower
            // windows stack the fields.
            windowWidth >= MediumWidth -> 3
            windowWidth >= SmallWidth -> 2
            else -> 1
        }
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // chunked breaks the fields into lines, e.g. 7 fields at 2 per line give lines of 2,
            // 2, 2 and 1.
            fields.chunked(perLine).forEach { line ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    line.forEach { field ->
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(field.label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            Text(detailText(spec, row, field, names), style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                    // Fill the empty slots of the line so the weights stay aligned.
                    repeat(perLine - line.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/** Back arrow for the previous-row button; the button's semantics carry the description. */
private val previousIcon: ImageVector = ImageVector.Builder(
    name = "ArrowBack",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).path(
    fill = SolidColor(Color.Black),
    pathBuilder = {
        moveTo(20f, 11f)
        horizontalLineTo(7.83f)
        lineToRelative(5.59f, -5.59f)
        lineTo(12f, 4f)
        lineToRelative(-8f, 8f)
        lineToRelative(8f, 8f)
        lineToRelative(1.41f, -1.41f)
        lineTo(7.83f, 13f)
        horizontalLineTo(20f)
        close()
    },
).build()

/** Forward arrow for the next-row button; the button's semantics carry the description. */
private val nextIcon: ImageVector = ImageVector.Builder(
    name = "ArrowForward",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).path(
    fill = SolidColor(Color.Black),
    pathBuilder = {
        moveTo(12f, 4f)
        lineTo(10.59f, 5.41f)
        lineToRelative(5.58f, 5.59f)
        lineTo(4f, 11f)
        verticalLineToRelative(2f)
        horizontalLineToRelative(12.17f)
        lineToRelative(-5.58f, 5.59f)
        lineTo(12f, 20f)
        lineToRelative(8f, -8f)
        close()
    },
).build()

/** Previous / "N of M" / next, stepping the trail in place. */
@Composable
fun RowStepper(
    spec: EntitySpec,
    position: TrailPosition,
    onStep: (String) -> Unit,
    trailKey: String = spec.name,
) {
    // The same trail store as the screen, used by the step to move the trail.
    val trails = koinInject<RowTrails>()
    val scope = rememberCoroutineScope()
    // Keyed by position, so an error from a failed step clears once the position changes.
    val failed = remember(position.position) { mutableStateOf(false) }
    // Blocks a second step while one is running; it is not keyed, so it lasts across position
    // changes.
    val stepping = remember { mutableStateOf(false) }
    val trail = position.trail
    // The stepping state is left out of the keys because it is read through its holder when the
    // lambda runs.
    val step = remember(trail, scope, failed, trails, trailKey, onStep) {
        { to: Int ->
            if (!stepping.value) {
                stepping.value = true
                // The key is read before anything changes, so a failed read leaves the trail
                // position untouched and onStep is never called; the trail moves before onStep, so
                // the new row opens with the trail already at it.
                scope.launch { rowStepperStep(trail, to, trails, trailKey, onStep, failed, stepping) }
            }
        }
    }
    // Keyboard paging checks bounds here, but not busy state, which step checks itself; first and
    // last do nothing.
    ShortcutPager(Pager(first = {}, previous = { if (position.position > 0) step(position.position - 1) },
        next = { if (position.position < position.trail.total - 1) step(position.position + 1) }, last = {}))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The error text appears before the arrows, so a failed step shows next to the controls
        // that caused it.
        if (failed.value) {
            ShownError("Could not read that row.")
            Text(
                text = "Could not read that row.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Disabled on the first row and while a step runs, matching the bounds the keyboard path
        // checks.
        IconButton(
            onClick = { step(position.position - 1) },
            enabled = position.position > 0 && !stepping.value,
            modifier = Modifier
                .size(36.dp)
                .semantics { contentDescription = "Previous row" },
        ) {
            Icon(imageVector = previousIcon, contentDescription = null)
        }
        // Shows a one-based position with no decimals, e.g. position 0 of a total of 12 reads "1
        // of 12 in the list".
        Text(
            text = "${formatMoney((position.position + 1).toString(), 0)} " +
                "of ${formatMoney(trail.total.toString(), 0)} in the list",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Disabled on the last row, when position equals total minus 1, and while a step runs.
        IconButton(
            onClick = { step(position.position + 1) },
            enabled = position.position < trail.total - 1 && !stepping.value,
            modifier = Modifier
                .size(36.dp)
                .semantics { contentDescription = "Next row" },
        ) {
            Icon(imageVector = nextIcon, contentDescription = null)
        }
    }
}

/**
 * Composable because it reads Koin injections and composition locals while building the menu
 * items.
 */
@Composable
private fun recordMore(
    spec: EntitySpec,
    pid: String,
    busy: Boolean,
    openHistory: () -> Unit,
): List<MoreItem> {
    val api: TransferApi = koinInject()
    val appScope: CoroutineScope = koinInject()
    val notices = LocalNotices.current
    val access = LocalDataAccess.current
    // Names the table view of this entity, which the download uses for the export.
    val screen = ExportScreen.table(spec.name, spec.label)

    // Export is disabled while busy or when the row has no pid, with one submenu entry per
    // RecordFile value.
    val export = MoreItem(
        label = "Export",
        disabled = busy || pid.isEmpty(),
        items = RecordFile.entries.map { file ->
            MoreItem(
                label = file.label,
                // Launched in the injected app scope rather than a composition scope.
                onClick = { appScope.launch { recordMoreDownload(api, screen, pid, file, notices) } },
            )
        },
    )
    // History is offered only for saved rows whose entity supports it.
    return if (access?.offersHistory(spec.name) == true && pid.isNotEmpty())
        // History opens the screen's dialog through the callback rather than starting a download.
        listOf(export, MoreItem("History", onClick = openHistory))
    else
        listOf(export)
}
