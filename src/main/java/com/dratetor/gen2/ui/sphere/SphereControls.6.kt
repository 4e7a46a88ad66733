package com.dratetor.gen2.ui.sphere

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private fun readFilterField(field: MutableState<String>): String = field.value
private fun writeFilterField(field: MutableState<String>, s: String) { field.value = s }
private fun readFilterOperator(operator: MutableState<Operator>): Operator = operator.value
private fun writeFilterOperator(operator: MutableState<Operator>, value: Operator) { operator.value = value }
private fun writeFilterValue(value: MutableState<String>, s: String) { value.value = s }
private fun readFilterValue(value: MutableState<String>): String = value.value

private fun submitFilter(
    chosen: SphereField?,
    onQuery: (TableQuery.() -> TableQuery) -> Unit,
    value: MutableState<String>,
    filters: List<SphereFilter>,
    ordered: Boolean,
    field: MutableState<String>,
    operator: MutableState<Operator>,
) {
    // A missing field or a blank or whitespace-only value does nothing. The input is cleared only
    // after a filter is submitted.
    if (chosen != null && readFilterValue(value).trim() != "") {
        onQuery { buildFilterQuery(filters, ordered, field, operator, value, this) }
        writeFilterValue(value, "")
    }
}

private fun buildFilterQuery(
    filters: List<SphereFilter>,
    ordered: Boolean,
    field: MutableState<String>,
    operator: MutableState<Operator>,
    value: MutableState<String>,
    q: TableQuery,
): TableQuery {
    // Unordered fields always filter with EQ, whatever operator is selected.
    val operator2 = if (ordered) readFilterOperator(operator) else Operator.EQ
    // The new filter goes after the existing ones, with its value trimmed.
    return q.copy(filters = filters + SphereFilter(readFilterField(field), operator2, readFilterValue(value).trim()))
}

private fun removeFilterAt(onQuery: (TableQuery.() -> TableQuery) -> Unit, filters: List<SphereFilter>, i: Int) {
    // Removes by position from the given list. An out-of-range index leaves the list unchanged.
    onQuery { copy(filters = filters.filterIndexed { j, _ -> j != i }) }
}

/** Distinct link fields present on the layer's nodes, as toggleable chips. */
@Composable
private fun LinkChips(
    sphere: SphereSpec,
    layer: LayerState,
    dark: Boolean,
    onChange: ((LayerState) -> LayerState) -> Unit,
) {
    data class Group(val label: String, val color: String, var count: Int)
    // LinkedHashMap keeps the order links are first seen in the layer, so chips keep a stable
    // order.
    val groups = LinkedHashMap<String, Group>()
    for (n in layer.items) {
        val link = n.link ?: continue
        val g = groups.getOrPut(link) {
            // The label and colour come from the first node with this link. The sphere's colour
            // for the entity wins over the node's own.
            Group(n.linkLabel ?: link, sphere.nodes[n.entity]?.color ?: n.color, 0)
        }
        // Linked nodes carry an aggregate count; plain nodes count once.
        g.count += if (n.linked != null) (n.count ?: 0) else 1
    }
    // Layers without linked nodes show no Links section.
    if (groups.isEmpty()) return
    // Keyed on onChange so the toggle never calls a stale callback.
    val toggle = remember(onChange) {
        { field: String ->
            onChange { l ->
                val on = if (l.hidden.contains(field)) l.hidden - field else l.hidden + field
                // Toggling a link changes the hidden set and resets paging to the first page.
                l.copy(query = l.query.copy(page = 0), hidden = on)
            }
        }
    }
    Column {
        Text("Links", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            groups.entries.forEach { (field, g) ->
                val hidden = field in layer.hidden
                AssistChip(
                    onClick = { toggle(field) },
                    label = { Text("${g.label} ·${g.count}", style = MaterialTheme.typography.labelSmall) },
                    leadingIcon = {
                        Box(Modifier.size(8.dp).background(lightenColor(g.color, if (hidden) 0.5f else 0f, dark), RoundedCornerShape(4.dp)))
                    },
                    colors = AssistChipDefaults.assistChipColors(
                        containerColor = if (hidden) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.surfaceContainer,
                        labelColor = if (hidden) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f) else MaterialTheme.colorScheme.onSurface,
                    ),
                )
            }
        }
    }
}
