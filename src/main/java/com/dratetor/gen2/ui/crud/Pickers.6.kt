package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.shortcut

// Layout of the search dialog: its title, the scrollable list of matches and the
// footer with the cancel button.
@Composable
private fun SearchDialogContent(
    label: String,
    list: ListController,
    stateDelegate: State<List<String>>,
    onPick: (String) -> Unit,
    onClose: () -> Unit,
) {
    Column {
        Text(
            "Find $label",
            Modifier.padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 12.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        HorizontalDivider()
        // Scrollable results.
        Column(Modifier.heightIn(max = 640.dp).verticalScroll(rememberScrollState()).padding(24.dp)) {
            // The pick callback ignores its string argument and reads stateDelegate.value at click
            // time, so the index must fall within that current list. It is remembered on both keys
            // so CrudList keeps the same lambda until the delegate or onPick changes.
            CrudList(
                list,
                remember(stateDelegate, onPick) {
                    { _: String, index: Int ->
                        onPick(stateDelegate.value[index])
                    }
                },
                embedded = true,
            )
        }
        HorizontalDivider()
        // Arrangement.End keeps the button at the right edge.
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End) {
            // The cancel shortcut and a click both run the same onClose.
            TextButton(onClose, Modifier.shortcut(onClose, action = ShortcutAction.CANCEL)) { Text("Cancel") }
        }
    }
}
