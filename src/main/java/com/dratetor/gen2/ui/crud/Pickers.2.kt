package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/**
 * Select row [row]: reports its id and display label through [change], passes the row to [onRow],
 * clears the typed text and closes the dropdown.
 */
internal fun selectRow(
    picker: PickerSpec?,
    onRow: ((JsonObject) -> Unit)?,
    change: State<(String, String) -> Unit>,
    typing: MutableState<String?>,
    expanded: MutableState<Boolean>,
    row: JsonObject,
) {
    // A row with no id is reported with an empty id, and without a picker the label is built from
    // an empty field list.
    change.value(pid(row) ?: "", rowLabel(row, picker?.displayFields ?: emptyList()))
    onRow?.invoke(row)
    // Typed text is reset to null, the same state the clear button leaves.
    typing.value = null
    expanded.value = false
}

/**
 * The "clear"/"open" trailing row. The clear button only shows while a value is set and the
 * field is focused or hovered; the open button toggles the dropdown.
 */
@Composable
internal fun pickerRowContent(
    value: String,
    change: State<(String, String) -> Unit>,
    label: String,
    focused: MutableState<Boolean>,
    hovered: State<Boolean>,
    typing: MutableState<String?>,
    expanded: MutableState<Boolean>,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (value.isNotEmpty() && (focused.value || hovered.value)) {
            val onClear =
                remember(change) {
                    {
                        // Clearing reports an empty id and label but leaves the dropdown open or
                        // closed as it was.
                        change.value("", "")
                        typing.value = null
                    }
                }
            IconButton(
                modifier = Modifier.size(32.dp).semantics { contentDescription = "Clear $label" },
                onClick = onClear,
            ) {}
        }
        // Toggles from the value current at click time.
        val onOpen = remember { { expanded.value = !expanded.value } }
        IconButton(
            modifier = Modifier.size(32.dp).semantics { contentDescription = "Open $label" },
            onClick = onOpen,
        ) {}
    }
}
