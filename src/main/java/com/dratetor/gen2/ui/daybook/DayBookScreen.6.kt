/*
 * Renders the body of the custom date-range dialog; the caller owns all state. The date boxes
 * write the raw text straight into the caller's two MutableState values. The caller parses that
 * text and passes back the results as fromParsed, toParsed and problem. Here those results only
 * choose the message, its colour and whether Apply is enabled.
 */
package com.dratetor.gen2.ui.daybook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.shortcut
import kotlinx.datetime.LocalDate

// This part shows the content of the custom date-range dialog: a scrollable column holding
// the title, the two date fields, a validation message and the cancel and apply buttons.
// Members used here that are declared in other parts of the file:
//   private fun CustomRangeDateBox(label: String, value: String, onValue: (String) -> Unit)
@Composable
private fun CustomRangeDialogContent(
    problem: String?,
    max: DayBookSpan,
    fromParsed: LocalDate?,
    toParsed: LocalDate?,
    fromText: MutableState<String>,
    toText: MutableState<String>,
    onCancel: () -> Unit,
    onApply: () -> Unit,
) {
    // The column pads only vertically and scrolls, so the whole dialog stays reachable when height
    // is short; each child adds its own 20.dp horizontal padding.
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Custom period", Modifier.padding(horizontal = 20.dp),
            style = MaterialTheme.typography.headlineSmall,
        )
        // Edits go straight into the caller's state, and a new problem arrives on the next
        // recomposition.
        CustomRangeDateBox("From", fromText.value) { fromText.value = it }
        CustomRangeDateBox("To", toText.value) { toText.value = it }
        // Shows the problem, or the span limit when there is none
        val message = problem ?: "At most ${max.label} at once."
        // Error colour needs a problem and both dates parsed; if only From parses and To is still
        // null, the problem shows in the muted colour.
        val messageColor = if (problem != null && fromParsed != null && toParsed != null)
            MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
        Text(message, Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.bodySmall,
            color = messageColor)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel is bound both to the click and to a shortcut tagged ShortcutAction.CANCEL.
            TextButton(onClick = onCancel, Modifier.shortcut(onCancel, action = ShortcutAction.CANCEL)) {
                Text("Cancel")
            }
            // The button and its shortcut get the same condition, problem == null, so they stay in
            // step.
            Button(onClick = onApply, Modifier.shortcut(onApply, enabled = problem == null), enabled = problem == null) {
                Text("Apply")
            }
        }
    }
}
