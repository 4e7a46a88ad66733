/*
 * Draws one list row for a node within a layer and holds no state of its own. The row's identity
 * comes from the layer id and the node key. The secondary line and the dot colour are derived from
 * the node's fields, and tap and long-press send that identity to the caller's callbacks.
 */
package com.dratetor.gen2.ui.sphere

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * One row of the sphere list: a dot in the status or table colour, the text,
 * a one-line secondary, and a trailing badge. Tap = select, long-press =
 * expand into a tree layer; links show a hint.
 */
@Composable
internal fun NodeRow(
    node: ViewNode,
    layer: LayerState,
    selected: NodeRef?,
    onExpand: (NodeRef) -> Unit,
    onSelect: (NodeRef) -> Unit,
    dark: Boolean,
) {
    // Pairing the layer id with the node key keeps the same key in two layers apart for selection
    // and expansion.
    val ref = NodeRef(layer.id, node.key)
    val isSelected = selected == ref
    val statusText = node.status?.let { humanize(it) }.orEmpty()
    // A linked node gets only the fixed hint. Otherwise the label, caption and humanized status
    // are joined with " · ", skipping nulls and empty strings. For example, label "A", no caption
    // and no status gives "A".
    val second = when {
        node.linked != null -> "Opens a page at a time"
        else -> listOfNotNull(node.linkLabel, node.caption, statusText)
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(
                if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                else MaterialTheme.colorScheme.surface,
            )
            .combinedClickable(
                onClick = { onSelect(ref) },
                onLongClick = { onExpand(ref) },
            )
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.padding(top = 6.dp), contentAlignment = Alignment.TopStart) {
            // A present status decides the dot colour through its tone; only status-less nodes use
            // the table colour.
            Dot(
                if (node.status != null) toneColor(statusTone(node.status), dark)
                else tableColor(node.color, dark),
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                node.text,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // When every part was empty, the second line is left out entirely rather than drawn
            // blank.
            if (second.isNotEmpty()) {
                Text(
                    second,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The badge slot is only filled when the node has a badge.
        node.badge?.let { Badge(it) }
    }
}
