/*
 * Shows a founder-only section for permanently deleting a tenant, and a confirmation dialog for
 * it. TenantErasure fetches an ErasureStatus for slot.rowId and renders nothing until that
 * arrives, and nothing for a non-founder; its button sets asking, which composes
 * TenantErasureDialog. The dialog unlocks its delete button only once the tenant code is typed
 * back and a one-time code is entered, either emailed through sendCode or, when the status allows
 * it, taken from an authenticator app. On success the dialog hands the server's message to onDone,
 * which closes it, keeps the message in done, asks the slot's controller to reloadIfClean and
 * bumps version so the status is fetched again. Every server call in the dialog goes through a
 * local run helper that marks the dialog busy and shows any ServerException message.
 */
package com.dratetor.gen2.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.auth.ErasureApi
import com.dratetor.gen2.ui.auth.ErasureStatus
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.composite.SectionSlot
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.platform.CoversPage
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Founder-only whole-tenant deletion. Shows nothing until the status call answers, and nothing
 * for anyone but a founder. The typed safeguard compares against the tenant code from that same
 * status payload.
 */
@Composable
fun TenantErasure(slot: SectionSlot) {
    val api = koinInject<ErasureApi>()
    // Reload counter: it is a LaunchedEffect key, so adding one after a delete makes the status
    // load again for the same row.
    var version by remember { mutableIntStateOf(0) }
    // status and done are keyed to slot.rowId, so moving to another row drops the previous
    // tenant's status and success message; asking is not keyed.
    var status by remember(slot.rowId) { mutableStateOf<ErasureStatus?>(null) }
    var asking by remember { mutableStateOf(false) }
    var done by remember(slot.rowId) { mutableStateOf<String?>(null) }

    // Restarts on each change of rowId or version. An empty rowId clears status with no server
    // call, and a ServerException leaves status null, which hides the section; other exceptions
    // are not caught here.
    LaunchedEffect(slot.rowId, version) {
        status = if (slot.rowId.isEmpty()) {
            null
        } else {
            try {
                api.status(slot.rowId)
            } catch (e: ServerException) {
                null
            }
        }
    }
    // Local copy so the null check below smart-casts, which a delegated var does not allow.
    val s = status
    if (s == null) {
        // Nothing loaded for this tenant (or still loading). A message from a successful
        // delete stays visible, though.
        done?.let {
            // If the reload after a delete comes back null, this branch is what keeps the success
            // message on screen.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                HorizontalDivider()
                Text("Delete tenant", style = MaterialTheme.typography.titleLarge)
                Alert(it, AlertKind.SUCCESS)
            }
        }
        return
    }
    // A non-founder sees nothing, not even a success message.
    if (!s.founder) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider()
        Text("Delete tenant", style = MaterialTheme.typography.titleLarge)
        Text(
            "Deletes ${s.tenantCode} and every record in it for good: customers, " +
                "suppliers, stock, documents, the books, files, messages and history, and " +
                "the accounts of people who work only here. Nothing can be brought back, and " +
                "the code ${s.tenantCode} can never be used again. Tenants beneath it are " +
                "deleted first, one at a time.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.widthIn(max = 720.dp),
        )
        // Once done is set the refusal reason is hidden and open is false, so the button stays
        // disabled until the row changes and done resets; for example allowed=true with done=null
        // gives open=true, and after a delete open becomes false.
        done?.let { Alert(it, AlertKind.SUCCESS) }
        if (done == null && !s.allowed) s.reason?.let { Alert(it, AlertKind.INFO) }
        val open = s.allowed && done == null
        // The keyboard shortcut gets the same handler and the same open flag, so it cannot open
        // the dialog when the button is disabled.
        Button(
            onClick = { asking = true },
            enabled = open,
            colors = destructive(),
            modifier = Modifier
                .semantics { contentDescription = "Delete tenant ${s.tenantCode}" }
                .shortcut(onClick = { asking = true }, enabled = open),
        ) { Text("Delete tenant") }
    }
    // onDone runs in this order: close the dialog, record the message, let the controller reload,
    // then bump version to refetch the status.
    if (asking) {
        TenantErasureDialog(
            tenantPid = slot.rowId,
            status = s,
            onDone = { message -> asking = false; done = message; slot.controller.reloadIfClean(); version += 1 },
            onCancel = { asking = false },
        )
    }
}

@Composable
private fun TenantErasureDialog(
    tenantPid: String,
    status: ErasureStatus,
    onDone: (String) -> Unit,
    onCancel: () -> Unit,
) {
    val api = koinInject<ErasureApi>()
    // The signed-in session is read only to tell whether the user is deleting the tenant they are
    // signed in to.
    val session by koinInject<SessionStore>().session.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // These states live inside the dialog, so closing and reopening it starts again with empty
    // fields and no sent code.
    var typed by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var byApp by remember { mutableStateOf(false) }
    // sent holds the server's reply to sendCode; once it is non-null the email branch switches
    // from the send prompt to the code field.
    var sent by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Runs a server call with the dialog busy, showing a server error if it fails.
    fun run(action: suspend () -> Unit) {
        error = null
        busy = true
        scope.launch {
            try {
                action()
            } catch (e: ServerException) {
                error = e.message ?: "Something went wrong. Try again."
            } finally {
                busy = false
            }
        }
    }
    // The remembered lambda writes sent through run, so sending shows busy and any server error
    // like the delete does.
    val send = remember(scope, api, tenantPid) {
        { run { sent = api.sendCode(tenantPid).message } }
    }
    // The typed code has to match the tenant and a one-time code has to be entered.
    val ready = !busy && typed.trim().equals(status.tenantCode, ignoreCase = true) && code.isNotBlank()
    // Keyed on ready so the button gets a new lambda when ready flips; the lambda checks ready
    // again. onDone is called only after erase returns, so a failed erase shows the error and
    // keeps the dialog open.
    val erase = remember(onDone, ready, scope, api, tenantPid) {
        {
            if (ready) run { onDone(api.erase(tenantPid, typed.trim(), code, byApp).message) }
        }
    }
    // With no session the receiver is null and the comparison is false, so no sign-out warning is
    // shown.
    val own = session?.tenantCode.equals(status.tenantCode, ignoreCase = true)
    // Example: name "Acme Ltd" and code "ACME" give "Acme Ltd (ACME)"; a null or blank name gives
    // just "ACME".
    val name = status.tenantName?.takeIf { it.isNotBlank() }
        ?.let { "$it (${status.tenantCode})" }
        ?: status.tenantCode
    // While busy neither the dismiss callback nor back press closes the dialog; a click outside
    // never does.
    AppDialog(
        onDismiss = { if (!busy) onCancel() },
        properties = DialogProperties(dismissOnBackPress = !busy, dismissOnClickOutside = false),
    ) {
        CoversPage()
        ShortcutLayer {
            Surface(
                modifier = Modifier.widthIn(min = 280.dp, max = 520.dp),
                shape = AlertDialogDefaults.shape,
                color = AlertDialogDefaults.containerColor,
                tonalElevation = AlertDialogDefaults.TonalElevation,
            ) {
                Column(
                    // Scrolls so the buttons stay reachable when the content is taller than the dialog.
                    modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                     verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text("Delete $name for good?", style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "Every record in it is deleted: customers, suppliers, stock, quotes, " +
                            "orders, invoices and every other document, the books, files, " +
                            "messages, its history, and the accounts of people who work only " +
                            "here. People who also work in other tenants keep their accounts there.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "The Platform Team is told. Everyone signed in to it is signed out at " +
                            "once and nobody can sign in again. Its imports and exports stop, " +
                            "then everything goes. The code ${status.tenantCode} can never be " +
                            "used again.${if (own) " You are signed in to it, so you will be signed out too." else ""}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        "This cannot be undone.",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.error,
                    )
                    // Input is cut to 40 characters.
                    OutlinedTextField(
                        value = typed,
                        onValueChange = { typed = it.take(40) },
                        label = { Text("Type ${status.tenantCode} to confirm") },
                        singleLine = true,
                        enabled = !busy,
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics { contentDescription = "Type the tenant code to confirm" }
                            .shortcut(role = ShortcutRole.FIELD),
                    )
                    // The method switch appears only when the status says an authenticator is
                    // available. Each choice clears code, so a code typed for one channel is never
                    // sent with the other, and the button for the current mode is disabled.
                    if (status.authenticator) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(
                                onClick = { byApp = false; code = "" },
                                enabled = !busy && byApp,
                            ) { Text("Email me a code") }
                            TextButton(
                                onClick = { byApp = true; code = "" },
                                enabled = !busy && !byApp,
                            ) { Text("Use my authenticator app") }
                        }
                    }
                    // Three states: app mode shows the code field at once; email mode before
                    // sending explains and offers a send button; after sending it shows the
                    // server's message, the code field and a resend button.
                    if (byApp) {
                        CodeField(code, "Code from your app", !busy, { code = it })
                    } else if (sent == null) {
                        Text(
                            "We will email a code for deleting ${status.tenantCode}" +
                                (status.email?.let { " to $it" } ?: "") + ". It works for ten " +
                                "minutes, for this tenant only.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Button(
                            onClick = send,
                            enabled = !busy,
                            modifier = Modifier.shortcut(onClick = send, enabled = !busy),
                        ) { Text("Send the code") }
                    } else {
                        // The fallback is needed only because the delegated var does not
                        // smart-cast inside this branch.
                        Text(sent ?: "", style = MaterialTheme.typography.bodyMedium)
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            CodeField(code, "Code from your email", !busy, { code = it })
                            TextButton(
                                onClick = send,
                                enabled = !busy,
                            ) { Text("Send another code") }
                        }
                    }
                    // Errors from either send or erase appear here, and run clears them on the
                    // next call.
                    error?.let { Alert(it, AlertKind.ERROR) }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TextButton(
                            onClick = onCancel,
                            enabled = !busy,
                            modifier = Modifier.shortcut(
                                action = ShortcutAction.CANCEL,
                                enabled = !busy,
                                onClick = onCancel,
                            ),
                        ) { Text("Cancel") }
                        // ready already includes not busy, so the delete cannot be fired twice
                        // while a call is running.
                        Button(onClick = erase, enabled = ready, colors = destructive()) {
                            Text("Delete tenant")
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CodeField(value: String, label: String, enabled: Boolean, onChange: (String) -> Unit) {
    // Keeps digits only and at most eight, so "12 34-56" becomes "123456".
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.filter(Char::isDigit).take(8)) },
        label = { Text(label) },
        singleLine = true,
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier
            .semantics { contentDescription = label }
            .shortcut(role = ShortcutRole.FIELD),
    )
}

// Destructive action styling from the theme's error colours, never a hard-coded colour.
@Composable
private fun destructive(): ButtonColors =
    ButtonDefaults.buttonColors(
        containerColor = MaterialTheme.colorScheme.error,
        contentColor = MaterialTheme.colorScheme.onError,
    )
