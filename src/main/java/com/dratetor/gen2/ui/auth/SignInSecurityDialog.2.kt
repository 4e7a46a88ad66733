package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.DialogProperties
import com.dratetor.gen2.ui.common.AppDialog
import org.koin.compose.koinInject

/**
 * All state here is remembered, so closing the dialog discards any task in progress.
 */
@Composable
fun SignInSecurityDialog(
    onClose: () -> Unit,
    onEmailChanged: suspend () -> Unit,
) {
    val auth: AuthApi = koinInject()
    val scope = rememberCoroutineScope()

    // Null until signInSecurityLoad fills it.
    val signInSecurity = remember { mutableStateOf<SignInSecurity?>(null) }
    val task = remember { mutableStateOf<SecurityTask>(SecurityTask.None) }
    val error = remember { mutableStateOf<String?>(null) }
    val done = remember { mutableStateOf<String?>(null) }
    // One busy flag is shared by every step.
    val busy = remember { mutableStateOf(false) }
    // One code field is shared by the authenticator and email flows.
    val code = remember { mutableStateOf("") }

    // Keyed on auth, so the load runs once per injected AuthApi instance rather than on every
    // recomposition.
    LaunchedEffect(auth) { signInSecurityLoad(auth, signInSecurity, error) }

    val beginScan: () -> Unit = {
        signInSecurityStep(
            scope,
            error,
            done,
            busy,
            task,
            task = SecurityTask.Scan(AuthenticatorStart()),
            failure = "Setting up an authenticator app changes how your account signs in.",
            beginScanStep(auth, code, task),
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
            function = finishScanStep(auth, code, task, done, signInSecurity, error),
        )
    }

    val remove: () -> Unit = {
        signInSecurityStep(
            scope,
            error,
            done,
            busy,
            task,
            task = SecurityTask.Remove,
            failure = "Removing your authenticator app changes how your account signs in.",
            removeStep(auth, task, done, signInSecurity, error),
        )
    }

    // The password travels inside the Email task and stays in remembered state while that task is
    // current.
    val sendEmailChange: (String, String) -> Unit = { address, password ->
        signInSecurityStep(
            scope,
            error,
            done,
            busy,
            task,
            task = SecurityTask.Email(address, password, sent = null),
            failure = "Two-factor sign-in applies to your account, so a change of email waits for a code to your current address.",
            sendEmailChangeStep(auth, address, password, code, task),
        )
    }
    val finishEmail: () -> Unit = {
        signInSecurityStep(
            scope,
            error,
            done,
            busy,
            task,
            function = finishEmailStep(auth, onEmailChanged, code, task, done, signInSecurity, error),
        )
    }

    // Routes a chosen task back to the action that starts it; only beginScan, remove and
    // sendEmailChange can be resumed this way.
    val resume: (SecurityTask) -> Unit = { then ->
        onSecurityTaskSelected(beginScan, remove, sendEmailChange, task, then)
    }

    // Dismissible by Escape/back.
    AppDialog(onDismiss = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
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
