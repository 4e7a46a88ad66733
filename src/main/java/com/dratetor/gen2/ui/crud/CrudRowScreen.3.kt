/*
 * Renders two parts of a row screen: a wrapping strip of filter chips that chooses between all
 * entities and one class at a time, and a read-only panel of a row's field values taken from a
 * JSON object. Tab indices are positional, so whoever maps an index back to a class must use the
 * same class list built here. In the details panel, reference fields prefer a description value,
 * and blank values are hidden.
 */
package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

@OptIn(ExperimentalLayoutApi::class)
@Composable fun RowTabs(spec: EntitySpec, names: EntityNames, selected: Int, onSelect: (Int) -> Unit) {
    // A null or empty restrictClasses falls back to every class in names.classes, so an empty
    // restriction never yields a strip with only the first chip.
    val enabledClasses = spec.operations.restrictClasses?.takeIf { it.isNotEmpty() } ?: names.classes
    val labels = buildList {
        // Index 0 is always the plural entity tab, so class i of enabledClasses sits at index i +
        // 1.
        add(names.entityNamePlural)
        enabledClasses.forEach { add(names.classPlural(it)) }
    }
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        labels.forEachIndexed { index, label ->
            FilterChip(
                selected = selected == index,
                onClick = { onSelect(index) },
                label = { Text(label) },
            )
        }
    }
}

// Lists the readable fields of a row inside a surface; the lock field is left out.
@Composable
fun RowDetails(spec: EntitySpec, row: JsonObject, names: EntityNames) {
    val fields = spec.fields.filter { it.readable && it.name != "lck" }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        tonalElevation = 1.dp,
    ) {
        // Any descendant that reads LocalCrudLabelMinWidth sees 132.dp here, so labels in this
        // panel can share one width.
        CompositionLocalProvider(LocalCrudLabelMinWidth provides 132.dp) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                fields.forEach { field ->
                    val label = field.labelOverride ?: names.fieldLabel(field.name)
                    // Keyed on row and field name, so the value is worked out again when a new row
                    // object arrives.
                    val value = remember(row, field.name) {
                        if (field.isReference) {
                            // For a reference field named "owner", a non-blank "ownerDesc" is
                            // shown; otherwise the raw "owner" value is used.
                            row["${field.name}Desc"]?.let { jsonScalarToString(it) }
                                ?.takeIf { it.isNotBlank() }
                                ?: row[field.name]?.let { jsonScalarToString(it) }.orEmpty()
                        } else {
                            row[field.name]?.let { jsonScalarToString(it) }.orEmpty()
                        }
                    }
                    // Missing or blank values drop the whole line rather than showing an empty
                    // label.
                    if (value.isNotBlank()) {
                        LabeledValueRow(label, value)
                    }
                }
            }
        }
    }
}
