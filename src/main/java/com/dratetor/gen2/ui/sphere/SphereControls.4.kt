package com.dratetor.gen2.ui.sphere

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption

@Composable
internal fun Badge(text: String) {
    Surface(shape = CircleShape, color = MaterialTheme.colorScheme.surfaceVariant) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Falls back to the humanized field name when the type declares no such field.
 */
private fun labelOf(type: SphereNodeType, field: String): String =
    type.fields.firstOrNull { it.name == field }?.label ?: humanize(field)

/**
 * A label equal to the raw value is treated as missing, so the value is humanized instead.
 */
private fun optionText(field: SphereField?, value: String): String {
    val label = field?.optionLabels?.get(value)
    return if (label != null && label != value) label else humanize(value)
}

@Composable
private fun TableSort(layer: LayerState, type: SphereNodeType, onQuery: ((TableQuery) -> TableQuery) -> Unit) {
    val paged = type.paged
    // A type without paging offers only "As stored".
    val orderBy = paged?.orderBy?.keys ?: emptySet()
    // The "lck" key is never offered as a sort field, even when orderBy lists it.
    val fields = orderBy.filter { it != "lck" }
    val sort = layer.query.sort
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The empty value stands for "As stored" and clears the sort to null. Picking a field
        // keeps the current direction, or ascending when nothing was sorted.
        SelectField(
            label = "Sort by",
            selected = sort?.field ?: "",
            options = listOf(SelectOption("", "As stored")) + fields.map { SelectOption(it, labelOf(type, it)) },
            onSelected = { v -> onQuery { it.copy(sort = if (v.isEmpty()) null else SphereSort(v, sort?.descending ?: false)) } },
            modifier = Modifier.weight(1f),
        )
        // Only enabled while a sort exists. It flips the direction and keeps the field.
        OutlinedButton(
            onClick = { if (sort != null) onQuery { it.copy(sort = sort.copy(descending = !sort.descending)) } },
            enabled = sort != null,
            modifier = Modifier.width(76.dp).semantics {
                contentDescription = if (sort?.descending == true) "Descending: switch to ascending" else "Ascending: switch to descending"
            },
        ) { Text(if (sort?.descending == true) "Desc" else "Asc") }
    }
}
