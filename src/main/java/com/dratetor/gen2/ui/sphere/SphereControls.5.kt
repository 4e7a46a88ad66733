package com.dratetor.gen2.ui.sphere

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.DateField
import com.dratetor.gen2.ui.common.DateKind
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.keys.typedIn

/** Controls whose values are ordered, so they get an operator picker (number / date / datetime). */
private val ORDERED_CONTROLS = setOf("number", "date", "datetime")

/** The active-filter chips plus the compact "add filter" controls for a paged table. */
@Composable
private fun TableFilters(layer: LayerState, type: SphereNodeType, onTyping: (Boolean) -> Unit, onQuery: ((TableQuery) -> TableQuery) -> Unit) {
    // Types without paging metadata render no filter controls at all.
    val meta = type.paged ?: return
    // Only columns listed in filterBy are offered, and "lck" is never offered even if it is
    // listed.
    val fields = type.fields.filter { it.name in meta.filterBy && it.name != "lck" }
    // With no filterable columns nothing is drawn, so existing filters show no chips either.
    if (fields.isEmpty()) return
    // Add-filter form state, reset when the layer changes.
    var field by remember(layer.id) { mutableStateOf("") }
    var operator by remember(layer.id) { mutableStateOf(Operator.EQ) }
    var value by remember(layer.id) { mutableStateOf("") }
    val chosen = fields.find { it.name == field }
    // Only ordered (number / date / datetime) columns get an operator picker.
    val ordered = chosen != null && chosen.control in ORDERED_CONTROLS
    val filters = layer.query.filters
    val addFilter = {
        if (chosen != null) {
            // Unordered columns always filter with EQ, whatever operator state remains.
            val op = if (ordered) operator else Operator.EQ
            // Filters are appended without a duplicate check. Any filter change resets to page 1
            // so the paging restarts from the first page.
            onQuery { it.copy(filters = filters + SphereFilter(chosen.name, op, value), page = 1) }
            field = ""; operator = Operator.EQ; value = ""
        }
        Unit
    }
    // Resolve a filter's value chip: the option label, Yes/No for a boolean, else the raw value.
    val filterValueText: (SphereFilter) -> String = { f ->
        val df = fields.find { it.name == f.field }
        when {
            // Option labels are checked before the checkbox case, so an option value always shows
            // its label rather than Yes/No.
            df != null && f.value in df.options -> optionText(df, f.value)
            df?.control == "checkbox" -> if (f.value == "true") "Yes" else "No"
            else -> f.value
        }
    }
    // Filter chips above the add-filter controls.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Active filters — chip-style, click to remove.
        if (filters.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                filters.forEachIndexed { index, f ->
                    val fieldLabel = fields.find { it.name == f.field }?.label ?: f.field
                    // A chip removes its filter by position, and removing one also resets to page
                    // 1.
                    InputChip(
                        selected = false,
                        onClick = { onQuery { q -> q.copy(filters = filters.filterIndexed { i, _ -> i != index }, page = 1) } },
                        label = { Text("$fieldLabel ${f.operator.label} ${filterValueText(f)}") },
                        trailingIcon = { Icon(Icons.Filled.Close, null) },
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Picking a column clears the value and operator, so input from another column's
            // control isn't carried over.
            SelectField("Filter", field, fields.map { SelectOption(it.name, it.label) },
                { field = it; value = ""; operator = Operator.EQ }, Modifier.weight(1.2f))
            if (ordered) {
                // The operator is stored by enum name, so Operator.valueOf always gets a name from
                // this same list.
                SelectField("Is", operator.name, Operator.entries.map { SelectOption(it.name, it.label) },
                    { operator = Operator.valueOf(it) }, Modifier.width(72.dp))
            }
        }
        chosen?.let { def ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                when {
                    // Order matters here: options win over checkbox, which wins over date, and
                    // free text is the fallback.
                    def.options.isNotEmpty() -> SelectField("Value", value,
                        def.options.map { SelectOption(it, optionText(def, it)) }, { value = it }, Modifier.weight(1f))
                    // Boolean column — a Yes/No pick, stored as "true"/"false".
                    def.control == "checkbox" -> SelectField("Value", value,
                        listOf(SelectOption("true", "Yes"), SelectOption("false", "No")), { value = it }, Modifier.weight(1f))
                    // Date / DateTime column — a date picker instead of typing the value.
                    def.control == "date" || def.control == "datetime" -> DateField(
                        "Value", value, { value = it },
                        kind = if (def.control == "date") DateKind.DATE else DateKind.DATETIME,
                        modifier = Modifier.weight(1f),
                        role = ShortcutRole.BUTTON)
                    else -> OutlinedTextField(value, { value = it }, typedIn(Modifier.weight(1f)).onFocusChanged { onTyping(it.isFocused) },
                        label = { Text("Value") }, singleLine = true)
                }
                // A blank or whitespace-only value disables both the button and its shortcut. The
                // value is stored untrimmed.
                OutlinedButton(addFilter, enabled = value.trim().isNotEmpty(),
                    modifier = Modifier.shortcut(onTap = addFilter, enabled = value.trim().isNotEmpty())) {
                    Icon(Icons.Filled.Add, null)
                }
            }
        }
    }
}
