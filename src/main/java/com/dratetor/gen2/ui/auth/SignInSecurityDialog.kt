/*
 * Shows a dialog where the signed-in user reads how their account signs in and runs three
 * server-backed flows: setting up an authenticator app, removing it, and changing the email
 * address. SignInSecurityDialog remembers every piece of state (the security snapshot, the open
 * task, error and success messages, a busy flag and the typed code) and passes the same
 * MutableState handles down to the composables that read them and to the step functions that write
 * them. Each user action goes through signInSecurityStep. That function clears the old messages,
 * sets busy and launches the step in the dialog's coroutine scope. When a ServerException asks for
 * "CONFIRM", the step becomes a Confirm task holding the task to retry, and ConfirmItIsYou later
 * restarts it through onSecurityTaskSelected. A step that finishes a flow resets the task to None,
 * stores the server's message as the success text and reloads the snapshot.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.platform.CoversPage
import com.dratetor.gen2.ui.shell.PhoneWidth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

private const val CHANGES_SIGN_IN = "changes how your account signs in."

/** Renders one two-factor reason as readable text. */
fun describeReason(reason: TwoFactorReason): String = when (reason.source) {
    "TENANT" -> "Required by ${reason.name}"
    "ACCOUNT" -> "Required for this account"
    "GROUP" -> "Required for the ${reason.name} group"
    "AUTHENTICATOR" -> "An authenticator app is set up"
    else -> reason.name
}

/**
 * Owns all dialog state; remember keeps each value across recompositions for as long as the dialog
 * stays in composition. onEmailChanged is awaited only after a successful email change and after
 * the snapshot has been reloaded.
 */
@Composable
fun SignInSecurityDialog(
    onClose: () -> Unit,
    onEmailChanged: suspend () -> Unit,
) {
    // The AuthApi comes from Koin; the LaunchedEffect below is keyed on this instance, so it loads
    // once per instance.
    val auth: AuthApi = koinInject()
    // Coroutines launched here are cancelled when the dialog leaves composition; the steps rethrow
    // that cancellation rather than showing it as an error.
    val scope = rememberCoroutineScope()

    // Null until loadSecurity fills it.
    val signInSecurity = remember { mutableStateOf<SignInSecurity?>(null) }
    // The open flow: None shows the entry buttons, Email the email form, Scan the enrollment, and
    // Confirm the confirmation section; Remove is only ever held inside a Confirm as the task to
    // retry.
    val task = remember { mutableStateOf<SecurityTask>(SecurityTask.None) }
    // Shown in place of "Reading…" while no snapshot exists, and as an error Alert once one does.
    val error = remember { mutableStateOf<String?>(null) }
    // Success text from the last finished step; cleared whenever a new step starts.
    val done = remember { mutableStateOf<String?>(null) }
    // True from the start of a step until its coroutine ends in any way; the action buttons that
    // check it are disabled meanwhile.
    val busy = remember { mutableStateOf(false) }
    // One code field shared by the scan and email flows; each flow's first step clears it, so a
    // code typed in one flow does not carry into the next.
    val code = remember { mutableStateOf("") }

    // A failed load leaves the snapshot null and writes the error, so the body shows that error
    // instead of "Reading…".
    LaunchedEffect(auth) { loadSecurity(auth, signInSecurity, error) }

    // The retry task is matched only by its type when it is resumed, so its enrollment fields are
    // never read; resuming calls beginScan again, which fetches a fresh enrollment.
    val beginScan: () -> Unit = {
        signInSecurityStep(
            scope,
            error,
            done,
            busy,
            task,
            retry = SecurityTask.Scan(AuthenticatorStart()),
            why = "Setting up an authenticator app changes how your account signs in.",
            action = { beginScanStep(auth, code, task) },
        )
    }
    // No confirmation task or warning: the step keeps the current task.
    val finishScan: () -> Unit = {
        signInSecurityStep(
            scope,
            error,
            done,
            busy,
            task,
            action = { finishScanStep(auth, code, task, done, signInSecurity, error) },
        )
    }

    // When the server asks for confirmation first, the Confirm task keeps Remove, and continuing
    // calls this lambda again.
    val remove: () -> Unit = {
        signInSecurityStep(
            scope,
            error,
            done,
            busy,
            task,
            retry = SecurityTask.Remove,
            why = "Removing your authenticator app changes how your account signs in.",
            action = { removeStep(auth, task, done, signInSecurity, error) },
        )
    }

    // The retry task carries the typed address and password, so continuing after confirmation
    // resends exactly the same values without asking for them again.
    val sendEmailChange: (String, String) -> Unit = { address, password ->
        signInSecurityStep(
            scope,
            error,
            done,
            busy,
            task,
            retry = SecurityTask.Email(address, password, codeSentTo = null),
            why = "Two-factor sign-in applies to your account, so a change of email waits for a code to your current address.",
            action = { sendEmailChangeStep(auth, address, password, code, task) },
        )
    }
    // No retry task is given, so a "CONFIRM" answer to this step is shown as an ordinary error
    // message.
    val finishEmail: () -> Unit = {
        signInSecurityStep(
            scope,
            error,
            done,
            busy,
            task,
            action = { finishEmailStep(auth, onEmailChanged, code, task, done, signInSecurity, error) },
        )
    }

    // Starts the task a Confirm was holding; onSecurityTaskSelected clears the Confirm before it
    // runs the step.
    val resume: (SecurityTask) -> Unit = { then ->
        onSecurityTaskSelected(beginScan, remove, sendEmailChange, task, then)
    }

    // Dismissible by Escape/back.
    AppDialog(onDismiss = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Every state handle is passed down unchanged; the content and its children both read
        // these handles and write back into them.
        signInSecurityContent(
            resume,
            signInSecurity,
            error,
            sendEmailChange,
            finishEmail,
            task,
            busy,
            code,
            beginScan,
            remove,
            finishScan,
            done,
            onClose,
        )
    }
}

/**
 * These setters let the step functions, which are not composable, write state through the shared
 * handles.
 */
private fun setSignInSecurity(state: androidx.compose.runtime.MutableState<SignInSecurity?>, security: SignInSecurity?) { state.value = security }

private fun getTask(state: androidx.compose.runtime.MutableState<SecurityTask>): SecurityTask = state.value

private fun setTask(state: androidx.compose.runtime.MutableState<SecurityTask>, task: SecurityTask) { state.value = task }

private fun getError(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

private fun setError(state: androidx.compose.runtime.MutableState<String?>, error: String?) { state.value = error }

private fun getDone(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

private fun setDone(state: androidx.compose.runtime.MutableState<String?>, done: String?) { state.value = done }

private fun getBusy(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: androidx.compose.runtime.MutableState<Boolean>, busy: Boolean) { state.value = busy }

private fun getCode(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun setCode(state: androidx.compose.runtime.MutableState<String>, code: String) { state.value = code }

/**
 * Fetches the snapshot for the first load and again after every finished step. On failure the
 * previous snapshot stays and only the error is set, using the server's message when there is one.
 * Because this catches its own failures, a failed reload never reaches signInSecurityStep, so a
 * success message already set stays shown next to the error.
 */
private suspend fun loadSecurity(
    auth: AuthApi, securityState: androidx.compose.runtime.MutableState<SignInSecurity?>, errorState: androidx.compose.runtime.MutableState<String?>,
) {
    // CancellationException is rethrown first so that a cancelled load ends quietly instead of
    // being caught below as a read failure.
    try { setSignInSecurity(securityState, auth.signInSecurity()) }
    catch (caught: CancellationException) { throw caught }
    catch (error: ServerException) { setError(errorState, error.message ?: "Sign-in security could not be read.") }
    catch (failure: Exception) { setError(errorState, "Sign-in security could not be read.") }
}

/**
 * Runs one user action. A ServerException whose next is "CONFIRM" turns into a Confirm task only
 * when retry is given; why is then the text shown, falling back to the server's message. Every
 * other failure becomes an error message.
 */
private fun signInSecurityStep(
    scope: CoroutineScope,
    error: androidx.compose.runtime.MutableState<String?>,
    done: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    task: androidx.compose.runtime.MutableState<SecurityTask>,
    retry: SecurityTask? = null,
    why: String? = null,
    action: suspend () -> Unit,
) {
    // Messages are cleared and busy is set before the launch, so the next recomposition already
    // hides stale text and disables the buttons, and a second tap cannot start the same step
    // twice.
    setError(error, null); setDone(done, null); setBusy(busy, true)
    scope.launch {
        // Example: the server answers remove with next "CONFIRM", so the task becomes
        // Confirm(removal text, Remove); choosing to continue calls resume(Remove), which runs
        // remove again.
        try { action() }
        catch (caught: CancellationException) { throw caught }
        catch (needed: ServerException) {
            // The server may ask for confirmation before the step can be retried
            if (needed.next == "CONFIRM" && retry != null) setTask(task, SecurityTask.Confirm(why ?: needed.message.orEmpty(), retry))
            else setError(error, needed.message ?: "Something went wrong. Try again.")
        } catch (failure: Exception) { setError(error, "Something went wrong. Try again.") }
        finally { setBusy(busy, false) }
    }
}

/**
 * Clears the task before starting the held one, so the Confirm section disappears and the step
 * begins from None. Scan and Email are matched by type and Remove by equality; None or Confirm
 * does nothing.
 */
private fun onSecurityTaskSelected(
    beginScan: () -> Unit,
    remove: () -> Unit,
    sendEmailChange: (String, String) -> Unit,
    task: androidx.compose.runtime.MutableState<SecurityTask>,
    then: SecurityTask,
) {
    setTask(task, SecurityTask.None)
    when (then) {
        is SecurityTask.Scan -> beginScan()
        SecurityTask.Remove -> remove()
        is SecurityTask.Email -> sendEmailChange(then.address, then.password)
        else -> Unit
    }
}

/**
 * Full screen below PhoneWidth; otherwise a card at most 600dp wide whose height is capped at the
 * available height minus 48dp, which allows for 24dp of padding on each side. Example: with
 * maxHeight 800dp the card is at most 752dp tall.
 */
@Composable
private fun signInSecurityContent(
    resume: (SecurityTask) -> Unit,
    state: androidx.compose.runtime.MutableState<SignInSecurity?>,
    error: androidx.compose.runtime.MutableState<String?>,
    sendEmailChange: (String, String) -> Unit,

    finishEmail: () -> Unit,
    task: androidx.compose.runtime.MutableState<SecurityTask>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    code: androidx.compose.runtime.MutableState<String>,
    beginScan: () -> Unit,
    remove: () -> Unit,
    finishScan: () -> Unit,
    done: androidx.compose.runtime.MutableState<String?>,
    onClose: () -> Unit,
) {
    CoversPage()
    ShortcutLayer { BoxWithConstraints(Modifier.fillMaxSize(), Alignment.Center) {
        val compact = maxWidth < PhoneWidth
        Surface(
            modifier = if (compact) Modifier.fillMaxSize()
                else Modifier.padding(24.dp).widthIn(max = 600.dp).fillMaxWidth().heightIn(max = maxHeight - 48.dp),
            shape = if (compact) RoundedCornerShape(0.dp) else MaterialTheme.shapes.large,
            tonalElevation = 6.dp,
        ) {
            // compact is passed on as phone, which decides whether the scrolling body stretches to
            // fill the height.
            signInSecurityDialogContent(compact, resume, state, error, sendEmailChange, finishEmail, task, busy, code, beginScan, remove, finishScan, done, onClose)
        }
    } }
}

/**
 * The task switches to Scan only after the server returns an enrollment, so a failed request
 * leaves the current task and its buttons as they were.
 */
private suspend fun beginScanStep(
    auth: AuthApi,
    code: MutableState<String>,
    task: MutableState<SecurityTask>
) {
    val enrollment = auth.startAuthenticator()
    code.value = ""
    task.value = SecurityTask.Scan(enrollment)
}

/**
 * The typed code is sent trimmed. If confirmation throws, the task stays Scan, so the user can
 * correct the code and press Finish again.
 */
private suspend fun finishScanStep(
    auth: AuthApi,
    code: MutableState<String>,
    task: MutableState<SecurityTask>,
    done: MutableState<String?>,
    state: MutableState<SignInSecurity?>,
    error: MutableState<String?>
) {
    val result = auth.confirmAuthenticator(code.value.trim())
    // The task is reset and the message set only after the server accepts the code; the reload
    // then shows the authenticator as set up.
    task.value = SecurityTask.None
    done.value = result.message
    loadSecurity(auth, state, error)
}

private suspend fun removeStep(
    auth: AuthApi,
    task: MutableState<SecurityTask>,
    done: MutableState<String?>,
    state: MutableState<SignInSecurity?>,
    error: MutableState<String?>
) {
    // On failure the exception propagates before the task or the message change; after success the
    // reload shows the authenticator as removed.
    val result = auth.removeAuthenticator()
    task.value = SecurityTask.None
    done.value = result.message
    loadSecurity(auth, state, error)
}

private suspend fun sendEmailChangeStep(
    auth: AuthApi,
    address: String,
    password: String,
    code: MutableState<String>,
    task: MutableState<SecurityTask>
) {
    // The server gets the trimmed address, while the task keeps the address as typed. A non-null
    // codeSentTo switches EmailChange from the form to code entry and shows this message there.
    val started = auth.startEmailChange(address.trim(), password)
    code.value = ""
    task.value = SecurityTask.Email(address, password, started.message)
}

private suspend fun finishEmailStep(
    auth: AuthApi,
    onEmailChanged: suspend () -> Unit,
    code: MutableState<String>,
    task: MutableState<SecurityTask>,
    done: MutableState<String?>,
    state: MutableState<SignInSecurity?>,
    error: MutableState<String?>
) {
    // The snapshot is reloaded before onEmailChanged runs, so the dialog shows the new address
    // first; the callback is awaited in the same coroutine, so busy stays true until it returns.
    val result = auth.finishEmailChange(code.value.trim())
    task.value = SecurityTask.None
    done.value = result.message
    loadSecurity(auth, state, error)
    onEmailChanged()
}

// Body of the dialog: the title, the scrolling list of account and sign-in sections, and the
// footer with the close button.
@Composable
private fun signInSecurityDialogContent(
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
        // With phone true the scrolling area fills the leftover height, which keeps the footer at
        // the bottom of the full screen; otherwise it only takes the height its content needs.
        Column(
            modifier = Modifier.weight(1f, fill = phone).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // A null snapshot means the first load is still running or has failed; the bottom
            // error Alert is suppressed in that case because the error is already shown here.
            val security = securityState.value
            if (security == null) {
                Muted(errorState.value ?: "Reading…")
            } else {
                // Account details, and the flow that changes the email.
                Column {
                    Field("Username", security.username, "The name your colleagues see. An administrator can change it.")
                    Field("Email", security.email, "What you sign in with. Codes and notices go here.")
                    when (val task = taskState.value) {
                        // Opens an empty form directly, with no server call; busy is not checked
                        // here.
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
                    // Set up appears only when no flow is open and no authenticator exists, and it
                    // is also disabled when the server offers no authenticators.
                    if (taskState.value == SecurityTask.None && !security.authenticator) {
                        TextButton(
                            onClick = beginScan,
                            enabled = !busyState.value && security.authenticatorsAvailable
                        ) { Text("Set up") }
                    }
                    // Remove appears only when no flow is open and an authenticator is set up.
                    if (taskState.value == SecurityTask.None && security.authenticator) {
                        TextButton(onClick = remove, enabled = !busyState.value) { Text("Remove") }
                    }
                    // Explains why Set up is disabled; the message is not shown once an
                    // authenticator exists.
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
                    // Continuing resumes the held task; cancelling drops it by returning to None.
                    ConfirmItIsYou(
                        it.why,
                        { resume(it.then) },
                        { taskState.value = SecurityTask.None }
                    )
                }
            }
            // The error Alert waits for a snapshot because a null snapshot already shows the error
            // in the body.
            if (security != null) errorState.value?.let { Alert(it, AlertKind.ERROR) }
            // The success Alert does not depend on the snapshot.
            doneState.value?.let { Alert(it, AlertKind.SUCCESS) }
        }
        HorizontalDivider()
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Close is also bound as the layer's cancel shortcut.
            TextButton(onClick = onClose, modifier = Modifier.shortcut(onClose, action = ShortcutAction.CANCEL)) { Text("Close") }
        }
    }
}

/**
 * Part of the sign-in security dialog: shows the scan step, with the QR code,
 * the typed key, and the code entry with its finish and cancel buttons.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Scan(
    start: AuthenticatorStart,
    busy: Boolean,
    code: String,
    setCode: (String) -> Unit,
    onFinish: () -> Unit,
    onCancel: () -> Unit
) {
    Column(
        Modifier.padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Scan this with your authenticator app, on your own phone. " +
                "Nobody else should scan it: whoever does can make your codes.",
            style = MaterialTheme.typography.bodyMedium
        )
        // QR code on a white, rounded background.
        Box(
            Modifier.background(Color.White, RoundedCornerShape(4.dp)).padding(8.dp), contentAlignment = Alignment.TopStart,
        ) {
            // The QR code encodes the enrollment's uri.
            QrCode(
                text = start.uri,
                label = "QR code for your authenticator app",
            )
        }

        Text("Or type this key in:", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Four-character groups so it can be read at a glance.
        val grouped = start.secret.chunked(4).joinToString(" ")
        // The visible text is grouped, for example "ABCDEFGHIJ" shows as "ABCD EFGH IJ", while the
        // content description carries the ungrouped secret.
        Text(
            grouped,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.semantics { contentDescription = "Key: ${start.secret}" },
        )

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            SmallField(
                label = "Code the app shows",
                value = code,
                onValue = setCode,
                digits = true,
            )
            // The shortcut gets the same condition as the button, so it cannot finish while busy
            // or with a blank code.
            Button(
                onClick = onFinish,
                enabled = !busy && code.isNotBlank(),
                modifier = Modifier.shortcut(onFinish, enabled = !busy && code.isNotBlank()),
            ) { Text("Finish") }
            TextButton(onClick = onCancel) { Text("Cancel") }
        }
    }


}

// Email change: first the new address and the password, then, once a code was sent,
// the code from the new address.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EmailChange(
    task: SecurityTask.Email,
    busy: Boolean,
    code: String,
    setCode: (String) -> Unit,
    onSend: (address: String, password: String) -> Unit,
    onFinish: () -> Unit,
    onCancel: () -> Unit
) {
    // These fields are keyed on the task, so a new task value, such as the one after a code was
    // sent or a resumed retry, starts them again from that task's address and password.
    var address by remember(task) { mutableStateOf(task.address) }
    var password by remember(task) { mutableStateOf(task.password) }
    val sentTo = task.codeSentTo
    // Once a code has been sent, only the code entry is shown; the early return skips the address
    // form.
    if (sentTo != null) {
        Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(sentTo, style = MaterialTheme.typography.bodyMedium)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                itemVerticalAlignment = Alignment.CenterVertically
            ) {
                // Code entry uses the digit keyboard.
                SmallField("Code from the new address", code, setCode, digits = true)
                val canFinish = !busy && code.isNotBlank()
                Button(onFinish, Modifier.shortcut(onFinish, enabled = canFinish), enabled = canFinish) {
                    Text("Change email")
                }
                TextButton(onCancel) { Text("Cancel") }
            }
        }
        return
    }
    Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SmallField("New email address", address, { address = it })
        SmallField("Your password", password, { password = it }, true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The address must contain a character other than whitespace, while any non-empty
            // password is accepted, including one made only of spaces.
            val canSend = !busy && address.isNotBlank() && password.isNotEmpty()
            // The typed values go to onSend, which becomes sendEmailChange, and that lambda starts
            // the step.
            val send = { onSend(address, password) }
            Button(send, Modifier.shortcut(send, enabled = canSend), enabled = canSend) {
                Text("Send verification code")
            }
            TextButton(onCancel) { Text("Cancel") }
        }
    }
}

private fun SignInSecurityDialogConfirm(resume: (SecurityTask) -> Unit, current: SecurityTask) {
    resume((current as SecurityTask.Confirm).then)
}

@Composable
private fun Muted(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Shows a read-only value between its label and a short hint.
 */
@Composable
private fun Field(label: String, value: String, hint: String) {
    Column(modifier = Modifier.padding(bottom = 8.dp)) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(value, style = MaterialTheme.typography.bodyLarge)
        Text(
            hint,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Code entry, password and email fields all share the same semantics and shortcut handling.
 */
@Composable
private fun SmallField(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    secret: Boolean = false,
    digits: Boolean = false,
) {
    // digits is checked before secret, so a field with both flags set gets the digit keyboard.
    val keyboard = KeyboardOptions(
        keyboardType = when {
            digits -> KeyboardType.NumberPassword
            secret -> KeyboardType.Password
            else -> KeyboardType.Email
        },
    )
    // Remembered per label, so the same semantics lambda is reused across recompositions until the
    // label changes.
    val describe = remember<SemanticsPropertyReceiver.() -> Unit>(label) { { contentDescription = label } }
    val fieldModifier = Modifier
        .semantics(properties = describe)
        .shortcut(role = ShortcutRole.FIELD, textEntry = true)
    // Secret fields use PasswordField; all others use a single-line OutlinedTextField.
    if (secret) {
        PasswordField(
            value = value,
            onValueChange = onValue,
            modifier = fieldModifier,
            label = { Text(label) },
            keyboardOptions = keyboard,
        )
    } else {
        OutlinedTextField(
            value = value,
            onValueChange = onValue,
            modifier = fieldModifier,
            label = { Text(label) },
            singleLine = true,
            keyboardOptions = keyboard,
        )
    }
}
