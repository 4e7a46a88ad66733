package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.shortcut
import kotlinx.serialization.json.JsonObject

@Composable
fun SearchDialog(
    target: EntitySpec,
    search: SearchDialogSpec,
    label: String,
    onClose: () -> Unit,
    onPick: (JsonObject) -> Unit,
) {
    val list = rememberListController(target, search.columns, search.document, null)
    val state = list.uiState.collectAsStateWithLifecycle()
    // Platform default width is turned off so the Surface's own 24 dp padding and 1200 dp cap
    // decide the dialog width.
    AppDialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        ShortcutLayer {
            Surface(
                modifier = Modifier.padding(24.dp).widthIn(max = 1200.dp).fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                tonalElevation = 6.dp,
            ) {
                searchDialogSurface(label, list, state, onPick, onClose)
            }
        }
    }
}

// Icon button that opens the search dialog, also reachable through a keyboard shortcut.
@Composable
private fun searchPickerButton(relationship: RelationshipSpec, enabled: Boolean, openState: MutableState<Boolean>, ) {
    IconButton(
        onClick = { setSearchPickerOpen(openState, true) },
        modifier = Modifier.semantics {
            // The icon has no description of its own, so this is the button's accessible name. The
            // shortcut shares the button's enabled flag.
            contentDescription = "Find " + relationship.label
        }.shortcut({ setSearchPickerOpen(openState, true) }, enabled = enabled),
        enabled = enabled,
    ) {
        Icon(imageVector = Icons.Default.Search, contentDescription = null)
    }
}

private fun isSearchPickerOpen(openState: MutableState<Boolean>) = openState.value
private fun setSearchPickerOpen(openState: MutableState<Boolean>, value: Boolean) {
  openState.value = value
}
private fun onSearchRowPicked(onChange: (String, String) -> Unit, relationship: RelationshipSpec, onRow: ((JsonObject) -> Unit)?, openState: MutableState<Boolean>, row: JsonObject, ) {
  // The dialog closes before the pick is reported, so it stays closed even if onChange or onRow
  // throws.
  setSearchPickerOpen(openState, false)
  // A row without a pid is reported with an empty id. The label comes from the relationship's
  // displayFields.
  onChange(pid(row) ?: "", rowLabel(row, relationship.displayFields))
  // The optional onRow gets the full row after the id and label have been passed on.
  onRow?.invoke(row)
}
private fun searchDialogUiState(state: State<ListUiState>) = state.value
