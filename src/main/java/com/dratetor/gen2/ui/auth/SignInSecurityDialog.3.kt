package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.shortcut

// Body of the dialog: the title, the scrolling list of account and sign-in sections, and the
// footer with the close button.
@Composable
private fun SignInSecurityContent(
    phone: Boolean,
    resume: (SecurityTask) -> Unit,
    securityState: MutableState<SignInSecurity?>,
    errorState: MutableState<String?>,
    sendEmailChange: (String, String) -> Unit,
    finishEmail: () -> Unit,
    taskState: MutableState<SecurityTask>,
    busyState: MutableState<Boolean>,
    codeState: MutableState<String>,
    beginScan: () -> Unit,
    remove: () -> Unit,
    finishScan: () -> Unit,
    doneState: MutableState<String?>,
    onClose: () -> Unit
) {
    Column {
        Text("Sign-in security", modifier = Modifier.padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 12.dp).semantics { heading() }, style = MaterialTheme.typography.titleLarge)
        HorizontalDivider()
        // On a phone the weight fills the height left between title and footer, keeping Close at
        // the bottom; elsewhere the list only takes the height it needs.
        Column(
            modifier = Modifier.weight(1f, fill = phone).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            val security = securityState.value
            if (security == null) {
                // Until details arrive, a pending error takes the place of the loading text.
                Muted(errorState.value ?: "Reading…")
            } else {
                // Account details, and the flow that changes the email.
                Column {
                    Field("Username", security.username, "The name your colleagues see. An administrator can change it.")
                    Field("Email", security.email, "What you sign in with. Codes and notices go here.")
                    // Only the email task renders here; Scan renders under the authenticator
                    // section and Confirm below, so other tasks are ignored.
                    when (val task = taskState.value) {
                        SecurityTask.None -> TextButton(onClick = { taskState.value = SecurityTask.Email("", "", null) }) {
                            Text("Change email address")
                        }
                        is SecurityTask.Email -> EmailChange(
                            task,
                            busyState.value,
                            codeState.value,
                            { codeState.value = AccountChecks.codeInput(it) },
                            sendEmailChange,
                            finishEmail,
                            { taskState.value = SecurityTask.None }
                        )
                        else -> {}
                    }
                }
                HorizontalDivider()
                // Two-factor: why it applies, or that it does not.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Two-factor sign-in", modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleSmall)
                    if (security.required) {
                        // If two-factor is required but no reasons are given, only the heading and
                        // the general note show.
                        for (reason in security.reasons) {
                            Text("•  " + describeReason(reason), style = MaterialTheme.typography.bodyMedium)
                        }
                    } else {
                        Muted("Not required. Setting up an authenticator app turns it on for you.")
                    }
                    Muted("When it applies, signing in asks for a code after your password: from your app, or by email.")
                }
                HorizontalDivider()
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Authenticator app", modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleSmall)
                    Muted(
                        if (security.authenticator) {
                            "Set up. Signing in asks for the code it shows; you can always ask for an emailed code instead."
                        } else {
                            "None. Microsoft Authenticator, Google Authenticator, Authy and 1Password all work."
                        }
                    )
                    // Set up and Remove appear only when no task is running, so two flows never
                    // overlap; Set up is also disabled while busy or when the server offers no
                    // authenticators.
                    if (taskState.value == SecurityTask.None && !security.authenticator) {
                        TextButton(
                            onClick = beginScan,
                            enabled = !busyState.value && security.authenticatorsAvailable
                        ) { Text("Set up") }
                    }
                    if (taskState.value == SecurityTask.None && security.authenticator) {
                        TextButton(onClick = remove, enabled = !busyState.value) { Text("Remove") }
                    }
                    // This note is hidden once an authenticator exists, so Remove stays usable
                    // even if the server no longer offers set-up.
                    if (!security.authenticatorsAvailable && !security.authenticator) {
                        Muted("Authenticator apps cannot be set up on this server yet.")
                    }
                    when (val task = taskState.value) {
                        is SecurityTask.Scan -> Scan(
                            start = task.start,
                            busy = busyState.value,
                            code = codeState.value,
                            setCode = { codeState.value = AccountChecks.codeInput(it) },
                            onFinish = finishScan,
                            onCancel = { taskState.value = SecurityTask.None }
                        )
                        else -> {}
                    }
                }
                // Confirming it is you before the pending task resumes.
                (taskState.value as? SecurityTask.Confirm)?.let {
                    HorizontalDivider()
                    // Continuing resumes the task held inside Confirm; cancelling returns to None
                    // and drops that task.
                    ConfirmItIsYou(
                        it.why,
                        { resume(it.task) },
                        { taskState.value = SecurityTask.None }
                    )
                }
            }
            // The error shows here only once details have loaded; before that it replaces the
            // loading text above, so it never appears twice.
            if (security != null) errorState.value?.let { Alert(it, AlertKind.ERROR) }
            // Success shows even before details load, unlike the error.
            doneState.value?.let { Alert(it, AlertKind.SUCCESS) }
        }
        HorizontalDivider()
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // The cancel shortcut runs the same close action as the button.
            TextButton(onClick = onClose, modifier = Modifier.shortcut(onClose, action = ShortcutAction.CANCEL)) { Text("Close") }
        }
    }
}
