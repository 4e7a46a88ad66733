package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.keys.shortcut

// Wrapping row of selectable tabs with a divider underneath.
@Composable
fun RowTabs(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Column {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // An empty list renders only the divider.
            labels.forEachIndexed { i, label ->
                val isSel = i == selected
                // Keyed on onSelect and i, so click and shortcut share one lambda that stays the
                // same across recompositions until either key changes.
                val onThis = remember(onSelect, i) { { onSelect(i) } }
                Column(
                    modifier = Modifier
                        .width(IntrinsicSize.Max)
                        .semantics {
                            // A selected index outside the list, such as -1, leaves every tab
                            // unselected.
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
                    // The column is sized to its widest child, so this bar fills exactly the label
                    // width including its 16dp side padding. Unselected tabs keep the 2dp bar at
                    // zero alpha so selecting a tab never shifts the layout.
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
        // Spans the whole width under all wrapped lines, not each tab.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}
