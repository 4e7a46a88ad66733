package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import com.dratetor.gen2.ui.legal.LegalLibrary
import org.koin.compose.koinInject

@Composable
fun AcceptInviteScreen(navigator: AccountNavigator) {
    val auth = koinInject<AuthApi>()
    val legal = koinInject<LegalLibrary>()
    val submission = rememberSubmission()

    var emailState by remember { mutableStateOf("") }
    var codeState by remember { mutableStateOf("") }
    var passwordState by remember { mutableStateOf("") }
    var agreedState by remember { mutableStateOf(false) }
    var triedState by remember { mutableStateOf(false) }
    val codeFocus = remember { FocusRequester() }

    // Plain snapshots of this composition's state; activate() reads these copies, which the next
    // recomposition replaces.
    val email = emailState
    val invite = codeState
    val password = passwordState
    val agreed = agreedState
    val tried = triedState

    // Marks the form as tried and submits only once every field passes its check.
    fun activate() {
        // Set before the checks so every field's error appears at once, even when nothing is sent.
        triedState = true
        // Whitespace-only input passes here; the trim happens only on the values sent.
        val sent = email.isNotEmpty() && invite.isNotEmpty()
        val failedChecks = AccountChecks.newPassword(password) != null || !agreed
        if (!sent || failedChecks) return
        submission.run {
            val accepted = auth.acceptInvite(
                email = email.trim(),
                code = invite.trim(),
                password = password,
                termsVersion = legal.termsVersion,
                privacyVersion = legal.privacyVersion,
            )
            // Reached only if acceptInvite returns without throwing, so a failure stays on this
            // form.
            navigator.go(signInRoute(email = email.trim()))
            // The lambda's last value is handed to submission.run: the server's message, or this
            // fallback when it is null.
            accepted.message ?: "Welcome. Sign in with your new password."
        }
    }

    AuthLayout(
        title = "Activate your account",
        intro = "Use the code from the email an administrator sent you. " +
            "You choose the password you keep.",
        error = submission.error,
        footer = {
            FooterText("Already active?")
            RouteLink(label = "Sign in", onClick = { navigator.go(signInRoute()) })
        },
    ) {
        AccountField(
            label = "Email address",
            value = email,
            onValueChange = { emailState = it },
            kind = FieldKind.EMAIL,
            true,
        )
        AccountField(
            label = "Invite code",
            value = invite,
            onValueChange = { codeState = it },
            kind = FieldKind.CODE,
            true,
            error = AccountChecks.required(invite, "Enter the code from your email").takeIf { tried },
            focusRequester = codeFocus,
        )
        AccountField(
            label = "Choose a password",
            value = password,
            onValueChange = { passwordState = it },
            kind = FieldKind.NEW_PASSWORD,
            true,
            error = AccountChecks.newPassword(password).takeIf { tried },
            help = "At least 10 characters.",
        )
        TermsAgreement(
            agreed = agreed,
            onAgreedChange = { agreedState = it },
            error = AccountChecks.agreed(agreed, wasSubmitted = false).takeIf { tried },
            false,
            onWhatYouAgree = navigator::go,
        )
        SubmitButton(
            idle = "Activate account",
            working = "Activating your account…",
            busy = submission.busy,
            onClick = ::activate,
        )
    }
}

// Confirming a new email address with the code sent to it.
@Composable
fun ConfirmEmailScreen(account: String, navigator: AccountNavigator) {
    val auth = koinInject<AuthApi>()
    val submission = rememberSubmission()

    var codeState by remember { mutableStateOf("") }
    var triedState by remember { mutableStateOf(false) }
    // Shown on the done screen. Null while still on the form, set once the
    // change has landed.
    var doneState by remember { mutableStateOf<String?>(null) }
    val codeFocus = remember { FocusRequester() }

    val code = codeState
    val tried = triedState
    val done = doneState

    // Once doneState is set, the done view replaces the form and returns early, so neither the
    // form nor AutoFocus is composed.
    done?.let {
        AuthLayout(
            title = "Your email address is changed",
            notice = it,
            footer = { RouteLink(label = "Sign in", onClick = { navigator.go(signInRoute()) }) },
        ) {
            MessageBanner(
                text = "If you stay signed in anywhere, you will sign in again with this address.",
                colour = BrandColors.Success,
            )
        }
        return
    }

    // Kept across recompositions; it reads codeState through the delegate rather than the captured
    // code, so it sees the latest text.
    val submit = remember(account, submission, auth) {
        {
            triedState = true
            val failedChecks = AccountChecks.emailCode(codeState) != null
            if (!failedChecks) {
                submission.run {
                    auth.confirmEmail(account, codeState)
                    // Runs only after confirmEmail returns without throwing, so a rejected code
                    // leaves the pending change in place.
                    auth.clearEmailChange()
                    // Setting this triggers the early-return branch above on the next composition,
                    // with the account shown as the notice.
                    doneState = account
                    null
                }
            }
        }
    }

    // Focus the code field on arrival.
    AutoFocus(codeFocus)

    AuthLayout(
        title = "Confirm your new email address",
        intro = "An administrator gave your account this address. " +
            "Enter the code we sent to it.",
        error = submission.error,
        footer = {},
    ) {
        AccountField(
            label = "Confirmation code",
            value = code,
            onValueChange = { codeState = it },
            kind = FieldKind.CODE,
            true,
            error = AccountChecks.emailCode(code).takeIf { tried },
            help = "Paste the code; the spaces are optional.",
            focusRequester = codeFocus,
        )

        SubmitButton(
            idle = "Confirm",
            working = "Confirming…",
            busy = submission.busy,
            onClick = submit,
        )
    }
}
