/*
 * Fills a dropdown menu with two per-chat actions, Rename and Delete, for one ChatSummary. Each
 * item first closes the menu by writing false to the shared menu flag, then stores the chat in its
 * own state holder. A caller can watch for a non-null renaming or deleting value to show the
 * matching dialog.
 */
package com.dratetor.gen2.ui.assistant

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ChatMenuContent(
    chat: ChatSummary,
    menuState: MutableState<Boolean>,
    renamingState: MutableState<ChatSummary?>,
    deletingState: MutableState<ChatSummary?>,
) {
    DropdownMenuItem(
        text = { Text("Rename", style = MaterialTheme.typography.bodySmall) },
        onClick = { menuState.value = false; renamingState.value = chat },
        leadingIcon = { Icon(Icons.Default.Edit, null, Modifier.size(16.dp)) },
    )
    // Delete draws both its label and its icon in the onErrorContainer colour, which sets it apart
    // from Rename.
    DropdownMenuItem(
        text = { Text("Delete", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onErrorContainer) },
        onClick = { menuState.value = false; deletingState.value = chat },
        leadingIcon = { Icon(Icons.Default.Delete, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onErrorContainer) },
    )
}
