/*
 * Renders a two-step email-code check. A button first asks AuthApi to send a code, and then a
 * field and a Confirm button submit it. The sent state chooses which step is shown: null means no
 * code has gone out yet. Both requests go through run, which clears the error and sets busy to
 * disable the action buttons while a call is running, then turns a ServerException into text for
 * the Alert at the bottom. needsConfirmation decides from a ServerException whether to show this
 * step, using its next field or its message text.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut

import kotlinx.coroutines.launch

import org.koin.compose.koinInject
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Asks the user to confirm it is them with a mailed code. Two steps:
 * send a code, then enter it to confirm.
 */
@Composable
fun ConfirmItIsYou(
    /** Why it is being asked, shown to the user. */
    why: String,
    /** Called once the code is confirmed, so the caller can finish the action. */
    onConfirmed: () -> Unit,
    onCancel: (() -> Unit)? = null,
) {
    // The API comes from Koin, and the scope is tied to this composition, so requests launched
    // from it end when the screen leaves.
    val api: AuthApi = koinInject()
    val scope = rememberCoroutineScope()

    /** The message returned once the code has been sent, null before. */
    var sent by remember { mutableStateOf<String?>(null) }
    // Holds the raw typed code; it is trimmed only when it is sent.
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // While true, Send code, Send a new code and Confirm are disabled, but Cancel stays usable.
    var busy by remember { mutableStateOf(false) }

    /** Runs one request while busy, surfacing a bad response as text. */
    fun run(action: suspend () -> Unit) {
        // Clearing the error first means an Alert from an earlier failure disappears as soon as a
        // new attempt starts.
        error = null
        busy = true
        scope.launch {
            try {
                action()
            } catch (e: ServerException) {
                // A ServerException with no message falls back to the generic text. Other
                // exception types are not caught here.
                error = e.message ?: "Something went wrong. Try again."
            } finally {
                // The finally block re-enables the buttons whether the request succeeded or threw.
                busy = false
            }
        }
    }

    // Stores the server's reply message; the first non-null value switches the UI to the
    // code-entry step.
    val send: () -> Unit = remember(scope, api) {
        { run { sent = api.sendConfirmCode().message } }
    }

    val confirm: () -> Unit = remember(scope, api, onConfirmed) {
        {
            run {
                // The code is read when Confirm is pressed, so the trimmed current field value is
                // sent. For example, " 1234 " goes out as "1234".
                api.confirmItIsYou(code.trim())
                // This runs only if confirmItIsYou returned without throwing, so a rejected code
                // never reaches the caller.
                onConfirmed()
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Confirm it is you", style = MaterialTheme.typography.titleSmall)
        Text(
            "$why We will email a code to your own address. It works for ten minutes.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Copying to a local val lets the null check smart-cast, which the delegated sent property
        // would not allow.
        val mailed = sent
        if (mailed == null) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = send,
                    enabled = !busy,
                    modifier = Modifier.shortcut(onClick = send, enabled = !busy),
                ) { Text("Send code") }
                if (onCancel != null) {
                    TextButton(onClick = onCancel) { Text("Cancel") }
                }
            }
        } else {
            Text(mailed, style = MaterialTheme.typography.bodyMedium)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.take(8) },
                    label = { Text("Code") },
                    keyboardOptions =
                        KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                        ),
                    singleLine = true,
                    modifier = Modifier.semantics { contentDescription = "Code from your email" }
                        .shortcut(role = ShortcutRole.FIELD, textEntry = true),
                )
                // A blank or whitespace-only code keeps Confirm disabled, and the same condition
                // is passed to the shortcut modifier.
                Button(
                    onClick = confirm,
                    enabled = !busy && code.isNotBlank(),
                    modifier = Modifier.shortcut(onClick = confirm, enabled = !busy && code.isNotBlank()),
                ) { Text("Confirm") }
                // Resending replaces the shown message but keeps the typed code.
                TextButton(onClick = send, enabled = !busy) { Text("Send a new code") }
                if (onCancel != null) {
                    TextButton(onClick = onCancel) { Text("Cancel") }
                }
            }
        }

        // The error Alert sits outside the if/else, so it shows under whichever step is active.
        error?.let { message -> Alert(message, AlertKind.ERROR) }
    }
}

/**
 * Tells whether a bad response asks us to confirm it is you and fetch a
 * mailed code.
 */
fun needsConfirmation(error: ServerException): Boolean =
    error.next == "CONFIRM" || (error.message ?: "").contains("Confirm it is you")
