package com.dratetor.gen2.ui.data

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.selectAll
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.PopupProperties
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.common.ConfirmDialog
import com.dratetor.gen2.ui.common.LocalNotices
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.guard.GuardEdits
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.keys.typedIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** The most suggestions a choice cell offers at once. */
private const val SUGGESTIONS = 8

/** The width of one character of a column. */
private val CH = 8.dp

/** The gutter that numbers the rows. */
private val ROW_NUMBER_WIDTH = 48.dp

/**
 * A full-screen sheet for creating or updating several records of [screen] at
 * once. It edits a copy, not the list. Closing one you have typed into asks
 * first; a sheet you opened and did nothing to just closes.
 */
@Composable
fun BatchSheet(
  screen: ExportScreen,
  request: BatchRequest,
  /** Set when the grid is also this import's review: put right, then send again. */
  results: String? = null,
  onClose: () -> Unit,
) {
  val api = koinInject<TransferApi>()
  val appScope = koinInject<CoroutineScope>()
  val notices = LocalNotices.current

  val model = remember { mutableStateOf<SheetModel?>(null) }
  val loadError = remember { mutableStateOf<String?>(null) }
  val saveError = remember { mutableStateOf<String?>(null) }
  val saving = remember { mutableStateOf(false) }

  /** Closing is confirmed only when there is something to lose. */
  val discarding = remember { mutableStateOf(false) }

  /** A review of an import's results is an update too. */
  val update = request.update || results != null

  LaunchedEffect(Unit) {
    try {
      // Only an update loads the listed records; a create or a review of results loads none by id.
      val ids = if (request.update) request.pids else emptyList()
      // The review of an import's results is passed as an update here as well.
      model.value = SheetModel(api.loadSheet(screen, ids, results), update)
    } catch (error: ServerException) {
      loadError.value = error.message
    }
  }

  // A lambda, so the guard reads whether the sheet is edited at the time it asks.
  GuardEdits({ model.value?.edited == true }, onClose)

  val requestClose: () -> Unit = {
    if (!saving.value) {
      val current = model.value
      if (current != null && current.edited) discarding.value = true else onClose()
    }
  }

  val save: () -> Unit = {
    model.value?.let { sheet ->
      val rows = sheet.rowsToSend()
      // An update sends only changed rows and a create sends only non-blank ones, hence the two
      // messages.
      if (rows.isEmpty()) {
        saveError.value =
          if (update) "Nothing to save: no row has been changed."
          else "Nothing to save: every row is blank."
      } else {
        // Set before the launch, so Save and Cancel are disabled at once and a second click cannot
        // send twice.
        saving.value = true
        saveError.value = null
        // The app scope, not this composition's, so the upload outlives the sheet.
        // The rows go up as a CSV import; the sheet closes only on success, and on a
        // ServerException it stays open with the message.
        appScope.launch { batchSheetSave(screen, update, api, sheet, rows, notices, onClose, saveError, saving) }
      }
    }
  }

  // Back or Escape go through requestClose, so an edited sheet asks first.
  AppDialog(
    onDismiss = requestClose,
    // Full width, and a click outside does not close it.
    properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
  ) {
    ShortcutLayer {
      Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxSize()) {
          FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
          ) {
            // The weight lets the title take the spare width and push the buttons to the end.
            Text(
              (if (update) "Batch update: " else "Batch create: ") + screen.label,
              style = MaterialTheme.typography.titleLarge,
              modifier = Modifier.weight(1f),
            )

            model.value?.let { sheet ->
              TextButton(onClick = sheet::resetAll, modifier = Modifier.shortcut(sheet::resetAll)) {
                Text("Reset")
              }
            }
            OutlinedButton(
              onClick = requestClose,
              enabled = !saving.value,
              modifier =
                Modifier.shortcut(requestClose, enabled = !saving.value, action = ShortcutAction.CANCEL),
            ) {
              Text("Cancel")
            }
            Button(
              onClick = save,
              enabled = model.value != null && !saving.value,
              modifier =
                Modifier.shortcut(
                  save,
                  enabled = model.value != null && !saving.value,
                  action = ShortcutAction.SAVE,
                ),
            ) {
              Text(if (saving.value) "Saving\u2026" else "Save")
            }
          }

          HorizontalDivider()

          model.value?.let { sheet ->
            Text(
              guidance(sheet, update, results != null),
              style = MaterialTheme.typography.bodyMedium,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
            )
          }

          saveError.value?.let {
            Box(Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp)) {
              Alert(it, AlertKind.ERROR, onDismiss = { saveError.value = null })
            }
          }
          loadError.value?.let { Box(Modifier.padding(16.dp)) { Alert(it, AlertKind.ERROR) } }

          // The spinner shows only while loading is neither done nor failed.
          if (model.value == null && loadError.value == null) {
            CircularProgressIndicator(Modifier.padding(24.dp).size(24.dp))
          }

          model.value?.let { sheet ->
            Grid(
              sheet,
              onPasteRefused = { saveError.value = it },
              Modifier.weight(1f).padding(16.dp).padding(top = 0.dp),
            )
          }
        }
      }
    }
  }

  ConfirmDialog(
    open = discarding.value,
    title = "Discard this sheet?",
    message = "What you typed has not been saved and will be lost.",
    confirmLabel = "Discard",
    dismissLabel = "Keep editing",
    destructive = true,
    onConfirm = {
      discarding.value = false
      onClose()
    },
    onDismiss = { discarding.value = false },
  )
}

/**
 * The grid: a header row, a gutter of row numbers, and one box per cell,
 * scrolled sideways as a whole and down by rows.
 */
@Composable
private fun Grid(sheet: SheetModel, onPasteRefused: (String) -> Unit, modifier: Modifier) {
  // Each column as wide as its characters, plus the cell's padding.
  val widths = remember(sheet) { sheet.columns.indices.map { sheet.width(it) * CH + 16.dp } }
  // The gutter plus every column. With two 10-character columns: 48 + 2 × (80 + 16) = 240 dp.
  val totalWidth = widths.fold(ROW_NUMBER_WIDTH) { sum, w -> sum + w }

  val sideways = rememberScrollState()
  val down = rememberLazyListState()
  val rule = MaterialTheme.colorScheme.outlineVariant

  // Bring the cell keyboard moved to into view. Scrolls as little as it can.
  val target = sheet.focusTarget
  LaunchedEffect(target) {
    if (target == null) return@LaunchedEffect
    val visible = down.layoutInfo.visibleItemsInfo.map { it.index }
    // The last visible row may be cut off at the bottom, so a target there still scrolls.
    if (target.row in visible.dropLast(1)) return@LaunchedEffect
    // Scrolls so the target ends one slot above the bottom. With rows 10 to 19 shown (10 items)
    // and a target of 20, the first row becomes 20 - 10 + 2 = 12, and row 20 is ninth of ten.
    // Below row 0 it stops at 0.
    down.scrollToItem(maxOf(target.row - visible.size + 2, 0))
  }

  Box(modifier.border(1.dp, rule)) {
    // The header and the rows share one sideways scroll, so they stay lined up. The header stays
    // put while rows scroll down.
    Column(Modifier.fillMaxHeight().horizontalScroll(sideways)) {
      Row(Modifier.width(totalWidth).background(MaterialTheme.colorScheme.surfaceContainerHigh)) {
        HeaderCell("", ROW_NUMBER_WIDTH, null)
        sheet.columns.forEachIndexed { c, column ->
          val tag =
            when {
              column.readOnly -> "Read past on upload"
              // A read-only column takes this hint even when it is also a key.
              column.key -> "Rows are found by this column"
              else -> null
            }
          // A required column's heading ends in " *".
          HeaderCell(column.header + if (column.required) " *" else "", widths[c], tag)
        }
      }

      // The weight gives the list a bounded height inside the scrolling column.
      LazyColumn(Modifier.width(totalWidth).weight(1f), state = down) {
        // Rows are keyed by their index.
        items(sheet.rowCount, key = { it }) { r -> SheetRow(sheet, r, widths, onPasteRefused) }
      }
    }
  }
}

/** A column heading; a hint, when given, is added to what it says to a screen reader. */
@Composable
private fun HeaderCell(text: String, width: Dp, hint: String?) {
  Text(
    text,
    style = MaterialTheme.typography.labelLarge,
    fontWeight = FontWeight.SemiBold,
    maxLines = 1,
    modifier =
      Modifier.width(width)
        .padding(horizontal = 8.dp, vertical = 6.dp)
        .let { if (hint != null) it.semantics { contentDescription = "$text, $hint" } else it },
  )
}

@Composable
private fun SheetRow(sheet: SheetModel, r: Int, widths: List<Dp>, onPasteRefused: (String) -> Unit) {
  // The row's edit counter; a row not yet counted is at 0.
  val version = sheet.versions.getOrElse(r) { 0 }

  val rule = MaterialTheme.colorScheme.outlineVariant
  Row(Modifier.height(36.dp)) {
    Text(
      (r + 1).toString(),
      modifier =
        Modifier.width(ROW_NUMBER_WIDTH)
          .fillMaxHeight()
          .background(MaterialTheme.colorScheme.surfaceContainerHigh)
          .border(0.5.dp, rule)
          .padding(horizontal = 8.dp, vertical = 9.dp),
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      textAlign = TextAlign.End,
    )

    for (c in sheet.columns.indices) SheetCellBox(sheet, r, c, version, widths[c], onPasteRefused)
  }
}

/**
 * One cell: its field and the frame around it. Owns the field's buffer and its
 * focus, so a clear or a revert is seen, and has somewhere to put the cursor
 * when the keyboard moves it.
 */
@Composable
private fun SheetCellBox(
  sheet: SheetModel,
  r: Int,
  c: Int,
  version: Int,
  width: Dp,
  onPasteRefused: (String) -> Unit,
) {
  val column = sheet.columns[c]
  val editable = sheet.editable(r, c)

  // Keyed on the counter: a clear or a revert that changes nothing else still
  // has to reach the field, which keeps its own buffer once it exists.
  val text = remember(version) { TextFieldState(sheet.value(r, c)) }
  val focused = remember { mutableStateOf(false) }
  val focus = remember { FocusRequester() }
  val rule = MaterialTheme.colorScheme.outlineVariant
  val emphasis = MaterialTheme.colorScheme.primary

  // Moves the cursor off this cell, across or down.
  val leave: (Int, Boolean) -> Unit = remember(sheet, r, c) {
    { delta, vertical ->
      if (vertical) sheet.moveVertically(r, c, delta) else sheet.move(r, c, delta)
      // The lambda returns Unit whatever the move calls return.
      Unit
    }
  }

  // The keyboard handed the cursor to this cell: take it, with its text selected.
  val target = sheet.focusTarget
  LaunchedEffect(target) {
    // Every cell's effect wakes on each move; only the cell named acts. It reads the live value,
    // not the captured one.
    if (sheet.focusTarget != SheetCell(r, c)) return@LaunchedEffect
    runCatching { focus.requestFocus() } // a failed request is ignored
    // All selected, so typing replaces the value rather than adding to it.
    text.edit { selectAll() }
    // Cleared so that moving to this same cell again changes the key and runs the effect again.
    sheet.focusTarget = null
  }

  // Runs once per edit, with the text before and after it; what was inserted
  // decides what the edit is.
  val refused by rememberUpdatedState(onPasteRefused)
  val transform = InputTransformation {
    val added = inserted(originalText.toString(), asCharSequence().toString())
    when {
      // Only a line break: Enter, which moves on to the next cell instead.
      added.isNotEmpty() && added.trim('\r', '\n').isEmpty() -> {
        // The break never reaches the buffer, which is single-line.
        revertAllChanges()
        sheet.move(r, c, 1)
      }

      // Typing or deleting in this cell.
      !isMultiCell(added) && '\t' !in added && '\n' !in added -> {
        val value = asCharSequence().toString()
        // Text that has not changed is not written back to the model.
        if (value != sheet.value(r, c)) sheet.set(r, c, value)
      }

      // A paste of several cells, laid on the sheet from here.
      else -> {
        // The field keeps its old text; the pasted cells reach it through the model instead.
        revertAllChanges()
        // A non-null result from paste is why it was refused, shown in the sheet's error alert.
        sheet.paste(r, c, added)?.let { refused(it) }
      }
    }
  }

  Box(
    Modifier.width(width)
      .fillMaxHeight()
      .background(
        if (editable) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.surfaceContainer
      )
      .border(if (focused.value) 2.dp else 0.5.dp, if (focused.value) emphasis else rule)
  ) {
    // Locked cells are drawn in the variant ink.
    val style =
      MaterialTheme.typography.bodyMedium.copy(
        color =
          if (editable) MaterialTheme.colorScheme.onSurface
          else MaterialTheme.colorScheme.onSurfaceVariant
      )

    BasicTextField(
      state = text,
      readOnly = !editable,
      // The contentDescription names the column and the row.
      modifier =
        Modifier.fillMaxSize()
          .padding(horizontal = 8.dp, vertical = 8.dp)
          .focusRequester(focus)
          .onFocusChanged { focused.value = it.isFocused }
          .typedIn()
          .semantics { contentDescription = "${column.header}, row ${r + 1}" }
          // Tab, Enter and the up and down arrows move between cells.
          .onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            when (event.key) {
              Key.Tab,
              Key.Enter,
              Key.NumPadEnter -> leave(if (event.isShiftPressed) -1 else 1, false)
              Key.DirectionDown -> leave(1, true)
              Key.DirectionUp -> leave(-1, true)
              else -> return@onPreviewKeyEvent false
            }
            true // consumed: the field must not also treat it as a keystroke
          },
      inputTransformation = transform,
      textStyle = style,
      // The keyboard's Next key moves across as Tab does.
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
      onKeyboardAction = KeyboardActionHandler { leave(1, false) },
      lineLimits = TextFieldLineLimits.SingleLine,
      cursorBrush = SolidColor(emphasis),
    )

    // Choice cells offer the column's choices that contain what is typed,
    // without taking focus from the field.
    if (focused.value && editable && column.choices.isNotEmpty()) {
      val typing = text.text.toString()
      // An empty or blank field matches every choice, so up to SUGGESTIONS choices are offered.
      val needle = typing.trim().lowercase()
      val offered =
        column.choices
          .filter { it.lowercase().contains(needle) && !it.equals(typing, ignoreCase = true) }
          .take(SUGGESTIONS)

      // Open only while something matches. Not focusable, so keys stay with the field. A dismiss
      // does nothing; losing focus closes it.
      AppMenu(
        expanded = offered.isNotEmpty(),
        onDismissRequest = {},
        properties = PopupProperties(focusable = false),
      ) {
        for (choice in offered) {
          DropdownMenuItem(
            text = { Text(choice) },
            onClick = {
              // Cursor at the end, so typing goes on after the choice.
              text.setTextAndPlaceCursorAtEnd(choice)
              sheet.set(r, c, choice)
            },
          )
        }
      }
    }
  }
}

/**
 * The text over the grid: what its rows are, how they are found, and what Save
 * does with them.
 */
private fun guidance(sheet: SheetModel, update: Boolean, results: Boolean): String {
  // Key headings joined, for example "Code, Name". Empty when no column is a key, which drops the
  // sentences about keys.
  val keys = sheet.columns.filter { it.key }.map { it.header }.joinToString(", ")

  val what =
    when {
      !update ->
        "A row per record. " +
          if (keys.isNotEmpty()) {
            "A row whose $keys another record already has updates that record. "
          } else {
            ""
          }
      results ->
        "The rows of the import's results. A skipped row is sent again on Save: " +
          "put right what its Reason says. The others are sent only when changed" +
          (if (keys.isNotEmpty()) ", and are found by $keys, so it cannot be changed here" else "") +
          ". "
      else ->
        "The rows of the list's page. " +
          if (keys.isNotEmpty()) "Rows are found by $keys, so it cannot be changed here. " else ""
    }
  return what +
    "A blank cell changes nothing. Saved, the sheet is uploaded as a CSV and read in the background, " +
    "and what became of each row will be in your messages."
}
