package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.theme.LocalAppTheme

// Document picker: a button that opens a menu of legal documents grouped by section.
@Composable
private fun DocumentChoice(
    set: LegalSet,
    current: LegalDocument,
    onOpen: (String) -> Unit,
) {
    val tokens = LocalAppTheme.current.tokens
    // Plain remember, so the open state resets after a configuration change.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(
            onClick = { open = true },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "Document: ${current.title}" },
        ) {
            // Weight 1f fills the row, keeping the arrow at the far end.
            Text(
                current.title,
                modifier = Modifier.weight(1f),
                color = tokens.textPrimary,
            )
            Text("▾", color = tokens.textSecondary)
        }
        // The menu sits in the same Box as the button so it opens anchored to it; dismissing only
        // resets open.
        AppMenu(expanded = open, onDismissRequest = { open = false }) {
            // Headers follow the order of set.groups; a group with no documents still shows its
            // header.
            set.groups.forEach { group ->
                Text(
                    group,
                    color = tokens.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
                // Each pick closes the menu before calling onOpen with the document id, so the
                // menu is already marked shut when the caller swaps the current document.
                set.inGroup(group).forEach { doc ->
                    DropdownMenuItem(
                        text = { Text(doc.title) },
                        onClick = {
                            open = false
                            onOpen(doc.id)
                        },
                    )
                }
            }
        }
    }
}
