package com.dratetor.gen2.ui.dashboards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.DateField
import com.dratetor.gen2.ui.common.DateKind
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption
import com.dratetor.gen2.ui.dashboards.board.BoardView
import com.dratetor.gen2.ui.format.nowMillis
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut

/** Embedded dashboard with a time-range selector. **Custom** swaps in From/To date-time inputs.
 *  The board ([BoardView]) reloads whenever its generation changes; Refresh bumps it. */
@Composable
fun DashboardScreen(dashboard: DashboardSpec) {
    val (choices, initial) = remember(dashboard) { choicesFor(dashboard) }
    var selected by remember(dashboard) { mutableStateOf(initial) }
    // Null when the initial key matches no choice; the board then falls back to the dashboard's
    // own from/to, or now-1y..now.
    var applied by remember(dashboard) { mutableStateOf(choices.firstOrNull { it.key == initial }?.range) }
    // Custom range inputs (local date-time input strings). They start empty and are seeded from the
    // applied window when Custom is picked.
    var customFrom by remember { mutableStateOf("") }
    var customTo by remember { mutableStateOf("") }
    // Bumped to reload the board.
    var generation by remember { mutableIntStateOf(0) }

    // Picking a preset applies it at once. Picking Custom leaves the applied window unchanged, so
    // the board keeps its current range until Apply.
    val pick: (String) -> Unit = { v ->
        selected = v
        if (v != "custom") applied = choices.firstOrNull { it.key == v }?.range
        else {
            // Pre-populate From/To with the current window (default last 14d) so Custom is
            // immediately applicable; the user just edits from+to.
            val nowMs = nowMillis()
            val f = applied?.let { resolveRange(it.from, nowMs) }
            val t = applied?.let { resolveRange(it.to, nowMs) }
            // With no applied window, or one that does not resolve, From defaults to 14 ×
            // 86,400,000 = 1,209,600,000 ms before now and To to now.
            customFrom = toLocalInput(f ?: (nowMs - 14 * 86_400_000L))
            customTo = toLocalInput(t ?: nowMs)
        }
    }
    val fromMs = fromLocalInput(customFrom)
    val toMs = fromLocalInput(customTo)
    // The "to" input has minute precision; widen the upper bound to the end of the picked minute.
    val toExclusive = toMs?.let { it + 59_999L }
    val customError: String? = when {
        fromMs == null || toMs == null -> "Enter both dates."
        // This compares the unwidened To, so From and To in the same minute are rejected.
        fromMs >= toMs -> "From must be before To."
        else -> null
    }

    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        FlowRow(
            Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(dashboard.label, Modifier.padding(top = 8.dp).weight(1f), style = MaterialTheme.typography.titleLarge)
            if (dashboard.ranged) SelectField("Time range", selected, choices.map { SelectOption(it.key, it.label) } + SelectOption("custom", "Custom"), pick, Modifier.width(220.dp))
            if (dashboard.ranged && selected == "custom") {
                val showErr = customError != null && fromMs != null && toMs != null // only once both parse, so "From before To" is the signal
                DateField("From", customFrom, { customFrom = it }, DateKind.DATETIME, modifier = Modifier.width(210.dp), error = if (showErr) customError else null, note = if (customError == null) " " else customError, role = ShortcutRole.BUTTON)
                DateField("To", customTo, { customTo = it }, DateKind.DATETIME, modifier = Modifier.width(210.dp), role = ShortcutRole.BUTTON)
                val onApply: () -> Unit = {
                    // Apply the custom window as epoch millis.
                    if (fromMs != null && toExclusive != null && customError == null) applied = GrafanaRange(fromMs.toString(), toExclusive.toString())
                }
                Button(onApply, Modifier.shortcut(onApply, enabled = customError == null), enabled = customError == null) { Text("Apply") }
            }
            // Reloads the board by bumping its generation.
            val onRefresh: () -> Unit = remember { { generation += 1 } }
            TextButton(onRefresh, Modifier.shortcut(onRefresh)) { Text("Refresh") }
        }
        // Unranged boards get a fixed now..now range.
        val range = if (!dashboard.ranged) GrafanaRange("now", "now") else applied ?: GrafanaRange(dashboard.from ?: "now-1y", dashboard.to ?: "now")
        BoardView(dashboard.name, range, generation, Modifier.fillMaxWidth().weight(1f), ranged = dashboard.ranged)
    }
}
