/*
 * Draws a flow's stations as rows of cards and lets the user open the rows behind a station. A
 * reader bound to the flow and tenant feeds both walk, which reads every station once, and
 * resolveFlowMenu, which runs on a card tap. place fixes each card's line and column, and judge
 * turns each station's read into the card's state, label colour and subtitle. resolveFlowMenu
 * either shows a screen through the host or fills the shared menu state, which drives the picker
 * dialog at the end.
 */
package com.dratetor.gen2.ui.flow

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.composite.LocalCompositeHost
import com.dratetor.gen2.ui.crud.rowLabel
import com.dratetor.gen2.ui.data.GraphQLClient
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import org.koin.compose.koinInject

/**
 * The flow a form's screen stands in, as a strip of station cards laid out by [place]: each card
 * shows how far its rows have come ([judge]) and opens them — straight to a single row, or
 * through a picker when there are several. Stations the session is not offered stay hidden.
 * [row] is the form's saved row (null for a new entry); [fromId] the row a new entry comes from.
 */
@Composable
fun FlowStrip(at: FlowStationOf, row: JsonObject?, fromId: String?, tenantCode: String?) {
    val flow = at.flow
    val host = LocalCompositeHost.current
    val graphql = koinInject<GraphQLClient>()
    // Keyed on flow and tenantCode, so a change to either builds a new reader rather than reusing
    // one bound to the old values.
    val reader = remember(flow, tenantCode) { GraphQLFlowReader(graphql, flow.limit, tenantCode) }
    val scope = rememberCoroutineScope()
    // Written by resolveFlowMenu through setMenu and read by the dialog below; null means no
    // dialog is open.
    var menu by remember { mutableStateOf<FlowStripMenu?>(null) }
    // Read again whenever the row changes, e.g. after a save.
    val reads by produceState<Map<String, StationRead>?>(null, flow, at.station, row, fromId) {
        // Without a composite host, canOpen answers false for every screen.
        value = walk(flow, at.station, row, fromId, { host?.canOpen(it) == true }, reader)
    }
    // Until the first walk finishes, reads is null and the strip draws nothing at all.
    val read = reads ?: return
    val layout = remember(flow) { place(flow) }
    val views = layout.placed.associate { it.station.screen to judge(flow, it.station, read[it.station.screen]) }
    // A flow whose colour has no palette entry falls back to the first entry in FLOW_COLOURS.
    val colours = FLOW_COLOURS[flow.colour] ?: FLOW_COLOURS.values.first()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = describe(flow, views.values.toList()) },
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for (line in 0 until layout.rows) {
            val placed = layout.placed.filter { it.row == line }.sortedBy { it.column }
            // A whole line is skipped only when each of its stations has a view in the hidden
            // state; a station with no view does not count as hidden here, but the loop below
            // still skips it.
            if (placed.none { views[it.station.screen]?.state != StationState.HIDDEN }) continue
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (cell in placed) {
                    val view = views[cell.station.screen] ?: continue
                    if (view.state == StationState.HIDDEN) continue
                    val station = cell.station
                    // Stations that walk did not read do nothing when tapped; the trailing Unit
                    // makes the lambda return Unit instead of the launched Job.
                    val open = {
                        read[station.screen]?.let { stationRead ->
                            scope.launch {
                                resolveFlowMenu(
                                    stationRead, station, reader,
                                    show = { screen, id -> host?.show(screen, id) },
                                    setMenu = { menu = it },
                                )
                            }
                        }
                        Unit
                    }
                    // The card cannot be tapped when it is the current station or when its view is
                    // not openable.
                    OutlinedCard(
                        modifier = Modifier
                            .widthIn(min = 120.dp)
                            .clickable(enabled = view.openable && !view.here, onClick = open),
                    ) {
                        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                            // DONE stations use the first colour of the pair and every other state
                            // uses the second; only the current station's label is bold.
                            Text(
                                station.label,
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = if (view.here) FontWeight.Bold else FontWeight.Normal,
                                color = Color(if (view.state == StationState.DONE) colours.first else colours.second),
                            )
                            Text(view.sub, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
    menu?.let { shown ->
        AppDialog(onDismiss = { menu = null }) {
            Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 6.dp) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(shown.station.label, style = MaterialTheme.typography.titleLarge)
                    val rows = shown.rows
                    // Null rows mean the picker is still reading, while an empty list means the
                    // read finished and found nothing.
                    if (rows == null) Text("Reading…")
                    else {
                        if (rows.isEmpty()) Text("Nothing here yet.")
                        for (choice in rows) {
                            // The menu is cleared before showing the screen, so the dialog closes
                            // as the screen opens; a row with an empty label is shown by its id.
                            TextButton({
                                menu = null
                                host?.show(shown.station.screen, idOf(choice))
                            }) { Text(rowLabel(choice, shown.station.displayFields).ifEmpty { idOf(choice) }) }
                        }
                        // more counts the rows beyond those listed; a value of 3 shows "+3 more".
                        if (shown.more > 0) Text("+${shown.more} more", style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton({ menu = null }) { Text("Close") }
                }
            }
        }
    }
}
