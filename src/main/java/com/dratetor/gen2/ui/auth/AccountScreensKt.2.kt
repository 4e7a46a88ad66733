/*
 * Holds the private helpers behind the confirm-email screen, together with functions that call
 * each account screen and button again with a composer and adjusted change flags. The form and the
 * submit handler share the tried, code and done states. Submitting sets tried, which makes the
 * form show the code error. It stores the service result in done. The call runs inside
 * submission.run, and the form passes that Submission's busy flag to the button.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.focus.FocusRequester
import com.dratetor.gen2.ui.theme.LocalAppTheme

private fun setTried(
    tried: MutableState<Boolean>,
    value: Boolean,
) {
    tried.value = value
}
private fun readDone(done: MutableState<String>) = done.value
private fun setDone(
    done: MutableState<String>,
    value: String,
) {
    done.value = value
}
@Composable
private fun signInLink(
    navigator: AccountNavigator,
) {
    // Keying remember on navigator keeps the same lambda across recompositions until the navigator
    // changes, so RouteLink receives a stable onClick.
    val onClick = remember(navigator) { { navigator.go(signInRoute()) } }
    RouteLink(text = "Sign in", onClick = onClick)
}

/**
 * Sets tried before any check, so an empty code still reveals the field error. With an empty code
 * or account nothing is sent, and done keeps its earlier value.
 */
private fun submitConfirmEmail(
    account: String,
    submission: Submission,
    tried: MutableState<Boolean>,
    code: MutableState<String>,
    service: AuthApi,
    done: MutableState<String>,
) {
    setTried(tried, true)
    // Without the account the link cannot be honoured, so a button press cannot complete it.
    if (code.value.isNotEmpty() && account.isNotEmpty()) {
        submission.run {
            // done takes whatever string confirmEmail returns for this account and code.
            setDone(done, service.confirmEmail(account, code.value))
        }
    }
}

@Composable
private fun confirmEmailForm(
    account: String,
    focus: FocusRequester,
    submit: () -> Unit,
    submission: Submission,
    code: MutableState<String>,
    tried: MutableState<Boolean>,
) {
    // Only adds a message. The field still renders, and the button below is disabled by the same
    // empty-account test.
    if (account.isEmpty()) {
        Text(
            text = "This link is missing its account. Open the link in the email again.",
            color = LocalAppTheme.current.tokens.error,
        )
    }
    // The check always runs; its message is only shown once a submit was tried.
    val codeError = AccountChecks.required(code.value, "Enter the code from your email")
    // Typing writes straight into code. The keyboard submit action calls the same submit as the
    // button, so both paths reach one handler.
    AccountField(
        "Code from your email",
        code.value,
        { code.value = it },
        FieldKind.CODE,
        true,
        if (tried.value) codeError else null,
        focusRequester = focus,
        onSubmit = submit,
    )
    // busy comes from the shared Submission, which lets the button show the working label while a
    // request is in progress.
    SubmitButton("Confirm email address", "Checking\u2026", submission.busy, account.isNotEmpty(), submit)
}

// Restart functions: each re-runs its screen with the updated change flags.
private fun acceptInviteRestart(
    initialEmail: String,
    navigator: AccountNavigator,
    changed: Int,
    composer: Composer,
    force: Int,
) = AcceptInviteScreen(initialEmail, navigator, composer, updateChangedFlags(changed or 1))
/**
 * changed always has its lowest bit set before updateChangedFlags adjusts it. The other arguments
 * are passed to the screen as given.
 */
private fun accountScreensRestart(
    route: Route.Account,
    navigator: AccountNavigator,
    changed: Int,
    composer: Composer,
    force: Int,
) = AccountScreens(route, navigator, composer, updateChangedFlags(changed or 1))
private fun confirmEmailRestart(
    screenInput: String,
    navigator: AccountNavigator,
    changed: Int,
    composer: Composer,
    force: Int,
) = ConfirmEmailScreen(screenInput, navigator, composer, updateChangedFlags(changed or 1))
/**
 * Calls ConfirmEmailScreen exactly as confirmEmailRestart does.
 */
private fun confirmEmailRestartCopy(
    account: String,
    navigator: AccountNavigator,
    changed: Int,
    composer: Composer,
    force: Int,
) = ConfirmEmailScreen(account, navigator, composer, updateChangedFlags(changed or 1))
private fun forgotPasswordRestart(
    navigator: AccountNavigator,
    changed: Int,
    composer: Composer,
    force: Int,
) = ForgotPasswordScreen(navigator, composer, updateChangedFlags(changed or 1))
private fun resetPasswordRestart(
    screenInput: String,
    navigator: AccountNavigator,
    changed: Int,
    composer: Composer,
    force: Int,
) = ResetPasswordScreen(screenInput, navigator, composer, updateChangedFlags(changed or 1))
/**
 * defaults is forwarded unchanged, while changed gets the same bit-and-update treatment as in the
 * screen functions.
 */
private fun secondaryButtonRestart(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
) = SecondaryButton(text, enabled, onClick, composer, updateChangedFlags(changed or 1), defaults)
private fun signUpRestart(
    navigator: AccountNavigator,
    changed: Int,
    composer: Composer,
    force: Int,
) = SignUpScreen(navigator, composer, updateChangedFlags(changed or 1))
private fun submitButtonRestart(
    idle: String,
    working: String,
    busy: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
) = SubmitButton(idle, working, busy, enabled, onClick, composer, updateChangedFlags(changed or 1), defaults)
private fun verifyRestart(
    screenInput: String,
    navigator: AccountNavigator,
    changed: Int,
    composer: Composer,
    force: Int,
) = VerifyScreen(screenInput, navigator, composer, updateChangedFlags(changed or 1))
/**
 * Calls VerifyScreen exactly as verifyRestart does.
 */
private fun verifyRestartCopy(
    screenInput: String,
    navigator: AccountNavigator,
    changed: Int,
    composer: Composer,
    force: Int,
) = VerifyScreen(screenInput, navigator, composer, updateChangedFlags(changed or 1))
