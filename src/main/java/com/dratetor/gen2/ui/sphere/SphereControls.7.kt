/*
 * Renders two sphere controls: a row of filter chips that shows or hides link groups in a
 * LayerState, and a card with the details of one ViewNode. The chip row reads the hidden group
 * keys from the layer. It reports single toggles through toggle and whole-state rewrites through
 * onChange. The card picks its colour, kind label and action button from the node's kind, then
 * lists the DetailsState column values. Neither composable holds state of its own; changes are
 * reported through the callbacks passed in.
 */
package com.dratetor.gen2.ui.sphere

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// One filter chip per link group toggles its visibility; a reset chip shows while any group is hidden.
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun FlowRowScope.linkChipsRow(
    groups: java.util.LinkedHashMap<String, Group>,
    layer: LayerState,
    toggle: (String) -> Unit,
    onChange: (LayerState.() -> LayerState) -> Unit,
    dark: Boolean,
) {
    // The LinkedHashMap keeps insertion order, so the chips appear in a stable order, and each map
    // key is what toggle receives.
    groups.forEach { (field, group) ->
        val on = field !in layer.hidden
        FilterChip(
            selected = on,
            onClick = { toggle(field) },
            label = { Text("${group.label} ${localeText("${group.count}", LocaleKind.COUNT)}") },
            leadingIcon = { Dot(tableColor(group.color, dark)) },
        )
    }
    // The reset chip appears only while at least one group is hidden.
    if (layer.hidden.isNotEmpty()) {
        AssistChip(
            onClick = { onChange { copy(hidden = emptyList(), query = query.copy(offset = 0)) } },
            label = { Text(localeText("app.reset", LocaleKind.UI)) },
        )
    }
}

@Composable
fun DetailsCard(
    sphere: SphereSpec,
    details: DetailsState,
    node: ViewNode,
    dark: Boolean,
    canExpand: Boolean,
    canOpen: Boolean,
    onExpand: () -> Unit,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This is null when the entity has no entry in sphere.nodes; a ROW label then falls back to
    // the raw entity string.
    val type = sphere.nodes[node.entity]
    // A tenant takes the theme's primary colour, while any other node maps node.color through
    // tableColor for the current dark setting.
    val color = if (node.kind == NodeKind.TENANT) hex(MaterialTheme.colorScheme.primary) else tableColor(node.color, dark)
    val kindLabel = when (node.kind) {
        NodeKind.TENANT -> "Tenant"
        // For example, a table node whose linked.of is "orders" is labelled "Linked to orders",
        // and one with no link is labelled "Table".
        NodeKind.TABLE -> node.linked?.let { "Linked to ${it.of}" } ?: "Table"
        NodeKind.ROW -> type?.label ?: node.entity
    }
    Glass(
        modifier = modifier.semantics {
            contentDescription = "Details of ${node.text}"
        },
    ) {
        Column(
            Modifier
                .padding(14.dp)
                .widthIn(max = 270.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Dot(color, 10)
                Spacer(Modifier.width(8.dp))
                Text(kindLabel, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                Icon(androidx.compose.material.icons.Icons.Filled.Close, localeText("Close", LocaleKind.FORMAT), modifier = Modifier.size(16.dp).clickable(onClick = onClose))
            }
            Text(node.text, style = MaterialTheme.typography.bodyLarge, maxLines = 3)
            // Fields follow the order of details.columns, and each value is looked up by its
            // column name.
            details.columns.forEach { col ->
                val value = details.values[col]
                // Null or empty values are skipped, so no bare "col:" lines appear.
                if (value.isNullOrEmpty()) return@forEach
                Text(
                    "$col: ${value.take(480)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 6,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Loading takes precedence over moreCount. When neither applies, no status text is
                // shown and the weighted spacer still pushes the action button to the end.
                when {
                    details.loading -> Text(localeText("Loading details...", LocaleKind.UI), style = MaterialTheme.typography.bodySmall)
                    details.moreCount > 0 -> Text("+${details.moreCount} more fields", style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.weight(1f))
                when (node.kind) {
                    NodeKind.TENANT -> TextButton({}, content = { Text(localeText("You", LocaleKind.UI)) })
                    NodeKind.TABLE -> TextButton(onExpand, enabled = canExpand, content = { Text(localeText("Expand", LocaleKind.UI)) })
                    NodeKind.ROW -> TextButton(onOpen, enabled = canOpen, content = { Text(localeText("Open on your sphere", LocaleKind.UI)) })
                }
            }
        }
    }
}
