package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import com.dratetor.gen2.ui.common.MENU_ROW
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Focus handler of the RelationshipPicker box: tracks focus, opens the menu on focus gain
// and settles the menu state in a coroutine on focus loss.
private fun onPickerFocusChanged(
    scope: CoroutineScope,
    focused: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
    typing: MutableState<Boolean>,
    state: FocusState,
) {
    // Stored first, because the coroutine below reads this value rather than the one from this
    // event.
    focused.value = state.isFocused
    if (state.isFocused) {
        expanded.value = true
    } else {
        // The close is decided inside a coroutine, so if focus returns before it runs, the menu
        // stays open and typing is kept.
        scope.launch {
            if (!focused.value) {
                expanded.value = false
                typing.value = false
            }
        }
    }
}

// Dropdown menu content of RelationshipPicker: a loading row, an empty row, or one item per offered row
// with the keyboard-highlighted row drawn on a raised surface.
@Composable
private fun ColumnScope.pickerMenuContent(
    offered: List<JsonObject>,
    loading: MutableState<Boolean>,
    pick: (JsonObject) -> Unit,
    picker: PickerSpec?,
    highlighted: MutableIntState,
) {
    // The loading row shows only while nothing is offered, so rows that are already listed stay
    // visible during a reload.
    if (offered.isEmpty() && loading.value) {
        DropdownMenuItem(
            text = { Text("Loading…") },
            onClick = {},
            enabled = false,
        )
    } else if (offered.isEmpty()) {
        DropdownMenuItem(
            text = { Text("No matches") },
            onClick = {},
            enabled = false,
        )
    } else {
        // A highlighted index outside the list's range marks no row.
        offered.forEachIndexed { i, row ->
            val modifier = if (i == highlighted.intValue) {
                Modifier.background(MaterialTheme.colorScheme.surfaceContainerHighest)
            } else {
                Modifier
            }
            DropdownMenuItem(
                text = { pickerItemContent(row, picker) },
                onClick = { pick(row) },
                modifier = modifier.heightIn(max = MENU_ROW),
            )
        }
    }
}

// Label of one offered row, built from the picker's display fields.
@Composable
private fun pickerItemContent(
    row: JsonObject,
    picker: PickerSpec?,
) {
    // With no picker spec, the label is built from an empty list of display fields.
    Text(rowLabel(row, picker?.displayFields ?: emptyList()))
}
