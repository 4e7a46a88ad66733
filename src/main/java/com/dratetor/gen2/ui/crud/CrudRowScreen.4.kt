package com.dratetor.gen2.ui.crud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

// Lays out the detail fields of one row, in lines of a number of fields chosen by the window width.
@Composable
private fun RowDetailsContent(fields: List<FieldSpec>, spec: EntitySpec, row: JsonObject, names: EntityNames) {
    val windowWidth = windowWidth()
    Box(Modifier.fillMaxWidth().padding(12.dp)) {
        // Number of label/value pairs per line, grows with the window width.
        val perLine = when {
            // The widest threshold is checked first, so a width that meets both thresholds gets 3
            // per line, not 2.
            windowWidth >= mediumWidth -> 3
            windowWidth >= smallWidth -> 2
            else -> 1
        }
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // chunked keeps field order, and only the last line can be short. For example, 7
            // fields with perLine 3 give lines of 3, 3 and 1. An empty field list draws no lines.
            fields.chunked(perLine).forEach { line ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Each field takes weight 1f, so all fields in a line share its width equally.
                    line.forEach { field ->
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(field.label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            Text(detailText(spec, row, field, names), style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                    // Fill the empty slots of the line so the weights stay aligned.
                    repeat(perLine - line.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
