/*
 * Renders the scout page: a header with the scout's name, a sentence describing the draft and its
 * actions, then a query builder that can be collapsed, then the results. All query state lives in
 * a view model obtained through Koin, and this function only reads its state and forwards user
 * actions to it. Two local variables drive the dialogs: naming opens NameDialog and asking drives
 * the one shared ConfirmDialog. Save, save-as and rename all go through keep, which reports
 * the outcome through notices and tells the host when the pid changes. While loading, or after a
 * load error, the function returns early, so neither the page nor its dialogs are composed.
 */
package com.dratetor.gen2.ui.scout

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.common.ConfirmDialog
import com.dratetor.gen2.ui.common.LocalNotices
import com.dratetor.gen2.ui.common.MoreItem
import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.format.formatMoney
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.platform.askBeforeUnload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * A scout: builds a query, runs it and shows its results.
 *
 * [saved] is the pid of an existing scout, or null for a new one.
 */
@Composable
fun ScoutScreen(
  spec: ScoutSpec,
  saved: String?,
  host: ScoutHost,
) {
  // The repository is injected only for the unload guard, which asks repository.anyUnsaved rather
  // than this view model.
  val repository = koinInject<ScoutRepository>()
  // Export is launched in this injected scope, unlike scope below, which is cancelled when the
  // screen leaves composition.
  val appScope = koinInject<CoroutineScope>()
  // notices may be null; every use goes through ?.show, so messages are simply not shown when no
  // notices are provided.
  val notices = LocalNotices.current

  // One view model per viewer and scout.
  val viewModel: ScoutViewModel =
    koinViewModel(key = "scout:${host.viewer}:${saved ?: "new"}") {
      // The parameters are passed in the order catalogue, saved pid, viewer, zone.
      parametersOf(ScoutCatalogue(spec, host.checkpoints), saved, host.viewer, host.zone)
    }
  val catalogue = viewModel.catalogue
  val state by viewModel.state.collectAsStateWithLifecycle()
  val scope = rememberCoroutineScope()
  // The start tables are recomputed only when the catalogue, the host's composites or its expert
  // mode change.
  val startTables = remember(catalogue, host.composites, host.expertMode) { catalogue.startTables(host.composites, host.expertMode) }

  // Ask before the page unloads while there is unsaved work. Disposal removes only this screen's own handler.
  DisposableEffect(repository) {
    // askBeforeUnload returns the function that removes this handler, which onDispose calls.
    val removal = askBeforeUnload { repository.anyUnsaved() }
    onDispose { removal() }
  }

  // naming pairs the kind of naming action with the text the name field starts with; null means no
  // name dialog.
  var naming by remember { mutableStateOf<Pair<Naming, String>?>(null) }
  // asking is the pending confirmation; null hides the confirm dialog.
  var asking by remember { mutableStateOf<Asking?>(null) }

  // Both early returns happen after naming and asking are remembered, so their values survive a
  // reload.
  if (state.loading) {
    Text("Opening the scout…", modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    return
  }

  state.loadError?.let {
    Column(modifier = Modifier.padding(24.dp)) { Alert(it, AlertKind.WARNING) }
    return
  }

  val draft = state.draft
  // The sentence is rebuilt on every recomposition from the current draft.
  val sentence = describe(catalogue, draft)
  // Remembered per view model, so the Run button and its shortcut get the same function each
  // recomposition.
  val run = remember(viewModel) { viewModel::runDraft }
  // A saved scout with a known name is saved in place with no dialog, passing saved both as the
  // previous and the target pid. Otherwise the name dialog opens, prefilled with the plural of the
  // draft's table, or empty when the catalogue has no node for it.
  val save: () -> Unit = {
    val name = state.name
    if (saved != null && name != null) {
      scope.launch { keep(viewModel, notices, saved, host, saved, name, null) }
    } else {
      naming = Naming.SAVE to (catalogue.node(draft.table)?.plural ?: "")
    }
  }

  // Picking the table already chosen does nothing. When viewModel.worked() is true the change is
  // confirmed first; otherwise the view model starts on the new table at once.
  val pickTable: (String) -> Unit = { entity ->
    if (entity != draft.table) {
      if (viewModel.worked()) asking = Asking.Table(entity) else viewModel.startOn(entity)
    }
  }

  // Export is offered only while there are results of a run.
  val ran = state.ran
  val results = state.results
  val exportItems: List<MoreItem> =
    if (ran != null && results != null) {
      // The count shown is capped. For example, 25000 total rows show as 10000 results, while 40
      // show as 40.
      val shown: Int = minOf(results.totalRows, SCOUT_EXPORT_ROW_CAP)
      val count = "${formatMoney(shown.toString(), 0)} results"
      // The CSV export runs in appScope and is given the run's results, the current state, the
      // catalogue and the run itself.
      listOf(MoreItem("Export", items = listOf(MoreItem("CSV", { appScope.launch { exportItems(viewModel, results, notices, state, catalogue, ran) } })), summary = count))
    } else {
      emptyList()
    }

  // Rows can be opened only from ungrouped results of a table the host lets us open.
  val openable = ran != null && !ran.grouped && host.canOpenRow(ran.table)

  Column(
    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    FlowRow(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Column(modifier = Modifier.weight(1f).widthIn(min = 240.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(state.name ?: "New scout", style = MaterialTheme.typography.headlineSmall)
        Text(sentence, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
      }
      FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // Run is disabled while the draft has a problem or a run is in progress.
        val canRun = state.problem == null && !state.running
        Button(
          onClick = run,
          modifier = Modifier.shortcut(run, enabled = canRun),
          enabled = canRun,
        ) { Text("Run") }
        // A new scout can be saved as soon as a table is picked. A saved scout can be saved only
        // after an edit, and neither can be saved while busy.
        val canSave = draft.table.isNotEmpty() && !state.busy && (saved == null || state.edited)
        OutlinedButton(
          onClick = save,
          modifier = Modifier.shortcut(save, enabled = canSave),
          enabled = canSave,
        ) { Text("Save") }
        // Clear is offered only for a new scout with a table picked, and it is always confirmed
        // first.
        if (saved == null && draft.table.isNotEmpty()) {
          val clear = { asking = Asking.Clear }
          TextButton(onClick = clear, modifier = Modifier.shortcut(clear, enabled = !state.busy), enabled = !state.busy) { Text("Clear") }
        }
        if (saved != null) {
          // The copy's name defaults to the current name plus " (copy)", or "Scout (copy)" when
          // there is no name.
          val saveAs = { naming = Naming.SAVE_AS to ((state.name ?: "Scout") + " (copy)") }
          val rename = { naming = Naming.RENAME to (state.name ?: "") }
          val delete = { asking = Asking.Delete }
          TextButton(onClick = saveAs, modifier = Modifier.shortcut(saveAs, enabled = !state.busy), enabled = !state.busy) { Text("Save as…") }
          TextButton(onClick = rename, modifier = Modifier.shortcut(rename, enabled = !state.busy), enabled = !state.busy) { Text("Rename…") }
          TextButton(
            onClick = delete,
            modifier = Modifier.shortcut(delete, enabled = !state.busy),
            enabled = !state.busy,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
          ) { Text("Delete") }
        }
      }
    }

    val shape = MaterialTheme.shapes.small
    val border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)

    // The query builder, in a section that can be collapsed.
    Surface(
      modifier = Modifier.fillMaxWidth(),
      shape = shape,
      border = border,
    ) {
      Column {
        Row(
          modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Text("Scout query", style = MaterialTheme.typography.titleSmall)
            // The "not saved" marker follows state.edited, the same flag that enables Save on a
            // saved scout.
            if (state.edited) Text("not saved", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
          }

          // Collapsing goes through the view model, so the collapsed flag is part of the scout's
          // state, not of this screen.
          val toggle = remember(viewModel) { ToggleCollapsedRef(viewModel) }
          TextButton(onClick = toggle, modifier = Modifier.shortcut(toggle)) {
            Text(if (state.collapsed) "Show query" else "Hide query")
          }
        }

        // Nothing is composed while collapsed.
        if (!state.collapsed) {
          Column(
            modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
          ) {
            val onChange = remember(viewModel) { EditDraftRef(viewModel) }
            ScoutBuilder(catalogue, draft, onChange, startTables, pickTable)

            // A problem is shown only once a table is picked, so an empty draft shows no message.
            if (state.problem != null && draft.table.isNotEmpty()) {
              Text(state.problem!!, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            if (startTables.isEmpty()) {
              Alert("There is no table you may read to scout. A master user of the tenant can grant you the screens whose tables you need.", AlertKind.INFO)
            }
          }
        }
      }
    }

    // The results are labelled with the table of the last run, falling back to the draft's table,
    // so changing the draft does not relabel results already shown.
    val table = ran?.table ?: draft.table
    // Opening rows is passed as null unless openable, and the open callback is remembered per host
    // and run.
    ScoutResultsView(
      catalogue,
      table,
      state,
      remember(viewModel) { viewModel::page },
      remember(viewModel) { viewModel::pageSize },
      if (openable) remember(host, ran) { { pid: String -> host.openRow(ran.table, pid) } } else null,
      exportItems,
    )
  }

  // The dialog reads the action and initial text from naming, and it leaves composition when
  // naming is reset to null.
  naming?.let { (action, initial) ->
    NameDialog(
      title =
        when (action) {
          Naming.SAVE -> "Save scout"
          Naming.SAVE_AS -> "Save a copy"
          Naming.RENAME -> "Rename scout"
        },
      initial = initial,
      busy = state.busy,
      onCancel = { naming = null },
      onSubmit = { name ->
        scope.launch {
          // A copy is kept under a new pid; a save or a rename keeps the scout's own.
          val pid = if (action == Naming.SAVE_AS) null else saved
          // On failure naming stays set, so the dialog stays open with the typed name while the
          // error is shown. A Save on a new scout also passes a null pid, since saved is null.
          if (keep(viewModel, notices, saved, host, pid, name, null)) naming = null
        }
      },
    )
  }

  // question is a local snapshot of asking, so the checks below can smart-cast it, and the dialog
  // shows whenever it is non-null.
  val question = asking
  ConfirmDialog(
    question != null,
    if (question == Asking.Delete) "Delete \"${state.name ?: "this scout"}\"?" else "Start a new scout?",
    when (question) {
      Asking.Delete -> "It goes from your menu. What it found is not touched: a scout only reads."
      is Asking.Table -> "Starting on ${catalogue.node(question.entity)?.plural ?: ""} clears what is set up here."
      else -> "This clears what is set up here."
    },
    if (question == Asking.Delete) "Delete" else "Start again",
    "Keep it",
    true,
    state.busy,
    {
      // The confirm action reads asking again when it is pressed, not the snapshot taken at
      // composition.
      when (val choice = asking) {
        Asking.Delete ->
          scope.launch {
            // If deleting fails, asking stays set, so the dialog remains open while the error is
            // shown. On success the host is told to go back.
            try {
              viewModel.delete()
              asking = null
              // The delete may resume off the main thread, where the navigation the host does is refused.
              withContext(Dispatchers.Main) { host.onDeleted() }
            } catch (error: Exception) {
              notices?.show(viewModel.messageOf(error))
            }
          }
        is Asking.Table -> {
          // Starting on the chosen table discards the current draft, which is what the
          // confirmation warned about.
          viewModel.startOn(choice.entity)
          asking = null
        }
        Asking.Clear -> {
          viewModel.startAgain()
          asking = null
        }
        null -> Unit
      }
    },
    { asking = null },
  )
}

/** Asks for a name to save, copy or rename a scout. */
@Composable
private fun NameDialog(
  title: String,
  initial: String,
  busy: Boolean,
  onCancel: () -> Unit,
  onSubmit: (String) -> Unit,
) {
  // The field starts from initial only when the dialog first enters composition. Because the
  // dialog leaves composition when closed, each opening starts afresh.
  var value by remember { mutableStateOf(initial) }
  val focus = remember { FocusRequester() }
  // Blank names and submits while busy are ignored, and the name is trimmed, so "  Sales  " is
  // submitted as "Sales". The 100-character cap counts the spaces before trimming.
  val submit = remember(busy, onSubmit) { { if (value.isNotBlank() && !busy) onSubmit(value.trim()) } }
  // Dismissing from outside the dialog is ignored while busy, so a save in progress cannot lose
  // its dialog.
  val dismiss = remember(busy, onCancel) { { if (!busy) onCancel() } }

  AppDialog(dismiss) {
    ShortcutLayer {
      Surface(
        modifier = Modifier.widthIn(min = 280.dp, max = 444.dp),
        shape = AlertDialogDefaults.shape,
        color = AlertDialogDefaults.containerColor,
        tonalElevation = AlertDialogDefaults.TonalElevation,
      ) {
        Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
          Text(title, style = MaterialTheme.typography.headlineSmall)
          // Names are capped at 100 characters as they are typed.
          OutlinedTextField(
            value = value,
            onValueChange = { value = it.take(100) },
            modifier =
              Modifier
                .fillMaxWidth()
                .focusRequester(focus)
                // Enter submits the dialog.
                .onPreviewKeyEvent(
                  remember(submit) {
                    { event: KeyEvent ->
                      if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                        // Enter is consumed even when submit refuses a blank name, so it never
                        // reaches the single-line field.
                        submit()
                        true
                      } else {
                        false
                      }
                    }
                  },
                )
                .semantics(mergeDescendants = false) { contentDescription = "Name" }
                .shortcut(role = ShortcutRole.FIELD, textEntry = true),
            label = { Text("Name") },
            supportingText = { Text("Up to 100 characters") },
            singleLine = true,
          )
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
          ) {
            // Cancel calls onCancel directly, but it is disabled while busy, matching dismiss
            // above.
            TextButton(onClick = onCancel, modifier = Modifier.shortcut(onCancel, enabled = !busy, action = ShortcutAction.CANCEL), enabled = !busy) {
              Text("Cancel")
            }
            // Save needs the same conditions that submit checks, so the button and Enter agree.
            val canSave = !busy && value.isNotBlank()
            Button(onClick = submit, modifier = Modifier.shortcut(submit, enabled = canSave, action = ShortcutAction.SAVE), enabled = canSave) {
              Text("Save")
            }
          }
        }
      }
    }
  }

  // Focus the name field when the dialog opens.
  LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}

/**
 * keep keeps the scout and returns true, or returns false after showing the view model's
 * message for the error. saved is the pid before the call; pid is the target, null for a new copy.
 */
internal suspend fun keep(
  viewModel: ScoutViewModel,
  notices: Notices?,
  saved: String?,
  host: ScoutHost,
  pid: String?,
  name: String,
  text: String?,
): Boolean =
  try {
    // The text argument is passed through unchanged; every call in this file passes null, which
    // keeps what is on screen.
    val kept = viewModel.keep(pid, name, text)
    // For example, a save-as from a1 passes a null pid and shows "Kept as" with the returned name,
    // while an in-place save shows "Saved."
    notices?.show(if (pid == null) "Kept as \"${kept.name}\"." else "Saved.")
    // Tell the host when the scout is now kept under a different pid.
    // The save may resume off the main thread, where the navigation the host does is refused.
    if (kept.pid != saved) withContext(Dispatchers.Main) { host.onKept(kept.pid) }
    // Callers treat true as the signal to close their dialog.
    true
  } catch (error: Exception) {
    notices?.show(viewModel.messageOf(error))
    false
  }
