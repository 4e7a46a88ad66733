/*
 * Lists AI app connections read through ConnectionsApi, in two places: a dialog of the signed-in
 * user's own connections from mine(), and a panel of one member's connections from members()
 * filtered by person. Each screen loads inside a LaunchedEffect keyed on an integer version, so
 * bumping that version cancels any running load and reads the list again. Disconnect buttons
 * launch disconnectApp or disconnectCompany with the MutableState holders themselves, not their
 * values, so those functions can set the outcome message, clear busy and bump the version after
 * the screen's callback has returned. Both screens describe a row with describeConnection.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.platform.CoversPage
import com.dratetor.gen2.ui.shell.PhoneWidth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** One sentence describing a connection's access, companies and last use. */
internal fun describeConnection(connection: Connection): String {
    // Each company becomes "name (code)" and several are joined with " and ", so two companies
    // read as "A (X) and B (Y)".
    val companies = connection.companies.joinToString(" and ") { "${it.name} (${it.code})" }
    // Only the exact value "READ" counts as read only; any other value reads as "read and change".
    val access = if (connection.access == "READ") "read only" else "read and change"
    // The T between date and time becomes a space, and take(16) keeps only the date, hours and
    // minutes of an ISO-style timestamp, dropping seconds and zone. A null lastUsedAt gives " Not
    // used yet." instead.
    val used = connection.lastUsedAt?.let { " Last used ${it.replace('T', ' ').take(16)}." } ?: " Not used yet."
    // Result reads like "read only, in A (X). Last used …" and starts lower case.
    return "$access, in $companies.$used"
}

/** The signed-in user's connected AI apps, with a disconnect for each. */
@Composable
fun ConnectedAppsDialog(onClose: () -> Unit) {
    val api = koinInject<ConnectionsApi>()
    val scope = rememberCoroutineScope()

    // Null means not loaded yet. If the first load fails it stays null, and the error text is
    // shown in the list's place.
    var connections by remember { mutableStateOf<List<Connection>?>(null) }
    // The state objects are kept as well as their delegates so disconnectApp can be handed the
    // holders and write to them from its coroutine.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val doneState = remember { mutableStateOf<String?>(null) }
    var done by doneState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val versionState = remember { mutableIntStateOf(0) }
    val version by versionState

    // Restarts whenever version changes, which is how a disconnect gets the list read again.
    LaunchedEffect(version) {
        try {
            connections = api.mine()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a restarted or disposed effect ends quietly instead of
            // being shown as an error.
            throw e
        } catch (e: Exception) {
            // On failure connections keeps whatever it held, so after a disconnect the old list
            // stays on screen with the error shown beneath it.
            error = e.message ?: "Connected apps could not be read."
        }
    }

    // Turning off the platform default width lets the content fill the whole window on narrow
    // screens.
    AppDialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        CoversPage()
        ShortcutLayer {
            BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Narrow windows get the whole screen without rounded corners.
                val phone = maxWidth < PhoneWidth
                // This shape is used only when the window is narrower than PhoneWidth.
                val shape = if (phone) RoundedCornerShape(0.dp) else MaterialTheme.shapes.large
                Surface(
                    modifier =
                        if (phone) {
                            Modifier.fillMaxSize()
                        } else {
                            // Wide windows get a card at most 600dp wide whose height is capped at
                            // maxHeight minus 48dp, matching the 24dp padding above and below it.
                            Modifier
                                .padding(24.dp)
                                .widthIn(max = 600.dp)
                                .fillMaxWidth()
                                .heightIn(max = maxHeight - 48.dp)
                        },
                    shape = shape,
                    tonalElevation = 6.dp,
                ) {
                    Column {
                        Text(
                            "Connected AI apps",
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier
                                .padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 12.dp)
                                .semantics { heading() },
                        )
                        HorizontalDivider()
                        Column(
                            Modifier
                                .weight(1f, fill = phone)
                                .verticalScroll(rememberScrollState())
                                .padding(24.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            Text(
                                "Apps such as Claude that you let read TickTalk as you. Each reads only what you can, in the companies you ticked when you connected it, and what it reads goes to that app's provider.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // Copied to a local val so the when below can smart-cast it, which a
                            // delegated var does not allow.
                            val shown = connections
                            when {
                                // Not loaded yet: shows the load error if there is one, otherwise
                                // "Reading…".
                                shown == null ->
                                    Text(error ?: "Reading\u2026", style = MaterialTheme.typography.bodyMedium)
                                shown.isEmpty() ->
                                    Text(
                                        "None. To connect Claude, add TickTalk as a custom connector in Claude's settings and sign in when it asks.",
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                else ->
                                    shown.forEach { connection ->
                                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                            Text(connection.app, style = MaterialTheme.typography.titleSmall)
                                            Text(
                                                describeConnection(connection),
                                                style = MaterialTheme.typography.bodyMedium,
                                            )
                                            // Clearing error and done first means only the latest
                                            // outcome is shown. Setting busy disables every
                                            // Disconnect button in the list until disconnectApp
                                            // clears it.
                                            TextButton(
                                                onClick = {
                                                    busy = true
                                                    error = null
                                                    done = null
                                                    // disconnectApp reports the outcome, reloads the list
                                                    // and clears busy.
                                                    scope.launch {
                                                        disconnectApp(api, connection, doneState, errorState, busyState, versionState)
                                                    }
                                                },
                                                enabled = !busy,
                                            ) { Text("Disconnect") }
                                        }
                                    }
                            }
                            // Before the first load the error is already shown in place of the list.
                            if (connections != null) {
                                error?.let { Alert(it, AlertKind.ERROR) }
                            }
                            done?.let { Alert(it, AlertKind.SUCCESS) }
                        }
                        HorizontalDivider()
                        Row(
                            Modifier.fillMaxWidth().padding(8.dp),
                            horizontalArrangement = Arrangement.End,
                        ) {
                            // The CANCEL shortcut closes the dialog the same way the button does.
                            TextButton(
                                onClose,
                                modifier = Modifier.shortcut(onClose, action = ShortcutAction.CANCEL),
                            ) { Text("Close") }
                        }
                    }
                }
            }
        }
    }
}

/** AI apps connected by the given member, with a disconnect for each. */
@Composable
fun MemberConnections(accountPid: String, disabled: Boolean) {
    val api = koinInject<ConnectionsApi>()
    val scope = rememberCoroutineScope()

    val versionState = remember { mutableIntStateOf(0) }
    val version by versionState
    // null until loaded; a failed load also leaves it null.
    var connections by remember(accountPid) {
        mutableStateOf<List<Connection>?>(null)
    }
    // A pair of text and alert kind lets disconnectCompany report success and failure through one
    // state.
    val messageState = remember { mutableStateOf<Pair<String, AlertKind>?>(null) }
    val message by messageState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    // Reloads when the member changes and after each disconnect.
    LaunchedEffect(accountPid, version) {
        connections =
            try {
                // Only this person's connections; a failed load leaves none.
                api.members()?.filter { it.personPid == accountPid }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Load errors are swallowed here: nothing is reported, and the member simply shows
                // no connections.
                null
            }
    }

    // A failed load shows as no connections.
    val shown = connections.orEmpty()

    // Render nothing until there is a connection or an outcome to report.
    if (shown.isEmpty()) {
        message?.let { (text, kind) -> Alert(text, kind) }
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Marked as a heading for accessibility, like the dialog's title.
        Text("Connected AI apps", style = MaterialTheme.typography.titleSmall, modifier = Modifier.semantics { heading() })
        // Each row is the app name followed by the shared one-sentence description.
        shown.forEach { connection ->
            Text(
                "${connection.app}: ${describeConnection(connection)}",
                style = MaterialTheme.typography.bodyMedium,
            )
            // The button needs both no disconnect running here and the caller's disabled flag to
            // be false.
            TextButton(
                onClick = {
                    busy = true
                    // Withdrawn through this company: the member's connection is theirs, not
                    // the viewer's. disconnectCompany reports, reloads and clears busy.
                    scope.launch { disconnectCompany(api, connection, busyState, versionState, messageState) }
                },
                enabled = !busy && !disabled,
            ) { Text("Disconnect") }
        }
        // The outcome of the latest disconnect appears below the list until a later one replaces
        // it.
        message?.let { (text, kind) -> Alert(text, kind) }
    }
}
