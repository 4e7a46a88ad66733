/*
 * Two account screens, one for resetting a password with an emailed code and one for accepting an
 * invite. Each keeps its field text in remembered state, plus a tried flag that keeps field errors
 * hidden until the first submit, and a FocusRequester that AutoFocus aims at the code field.
 * Submit checks the fields locally and only then hands the server call to the submission helper,
 * whose busy and error values drive the buttons and the layout's error area. A successful reset
 * requests push and then lands the user, while an accepted invite records legal consent and
 * reports the account as created.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import com.dratetor.gen2.ui.legal.LegalLibrary
import com.dratetor.gen2.ui.nav.Route
import org.koin.compose.koinInject

@Composable
fun ResetPasswordScreen(navigator: AccountNavigator) {
    val auth = koinInject<AuthApi>()
    val submission = rememberSubmission()
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var tried by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // Setting tried comes first, so a failed local check still reveals the field errors even
    // though no request is sent.
    val submit = {
        tried = true
        if (email.isNotEmpty() && code.isNotEmpty() &&
            AccountChecks.newPassword(password) == null
        ) {
            submission.run {
                // Email and code are trimmed, but the password goes through exactly as typed.
                when (val r = auth.resetPassword(email.trim(), code.trim(), password)) {
                    AuthResult.Success -> { requestPush(); navigator.landAfterAuth() }
                    is AuthResult.Failure -> showError("reason:${r.reason.name} message:${r.message}", r.message)
                }
            }
        }
    }
    AutoFocus(focus)
    AuthLayout(
        title = "Reset your password",
        subtitle = "Enter the code from your reset email and choose a new password. Won't need to sign in again after.",
        error = submission.error,
        onBack = { navigator.go(Route.Account("login")) },
        footer = {
            FooterText("Nothing arrived?")
            RouteLink("Try a different address") { navigator.go(Route.Account("forgot")) }
        },
        content = {
            AccountField("Email address", email, { email = it }, FieldKind.EMAIL, true)
            AccountField("Reset code", code, { code = it }, FieldKind.CODE, true,
                error = if (tried) AccountChecks.required(code, "Enter the code from your email") else null,
                focus = focus)
            AccountField("New password", password, { password = it }, FieldKind.NEW_PASSWORD, true,
                onImeAction = submit,
                error = if (tried) AccountChecks.newPassword(password) else null,
                hint = "At least 10 characters.")
            SubmitButton("Change password", "Saving…", submission.busy, onClick = submit)
            SecondaryButton("Send me another code", enabled = !submission.busy) {
                // The resend shares the reset's submission, so while busy it disables itself and
                // the main button shows its busy label. It sends the current email field without
                // setting tried.
                submission.run {
                    when (val r = auth.forgotPassword(email.trim())) {
                        AuthResult.Success -> submission.recovered("", "A new reset code is on its way.")
                        is AuthResult.Failure -> showError("reason:${r.reason.name} message:${r.message}", r.message)
                    }
                }
            }
        },
    )
}

/** Consuming an invite: the invite code, then the password to set. */
@Composable
fun AcceptInviteScreen(initialEmail: String, navigator: AccountNavigator) {
    val auth = koinInject<AuthApi>()
    val legal = koinInject<LegalLibrary>()
    val submission = rememberSubmission()
    // Keyed on initialEmail, so a new value from the caller resets the field and drops edits,
    // while the same value keeps what the user typed across recompositions.
    var email by remember(initialEmail) { mutableStateOf(initialEmail) }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var accepted by remember { mutableStateOf(false) }
    var tried by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    val submit = {
        tried = true
        if (email.isNotEmpty() && code.isNotEmpty() &&
            AccountChecks.newPassword(password) == null && accepted
        ) {
            submission.run(null) {
                // The argument order is code, email, password, which differs from resetPassword's
                // email, code, password.
                when (val r = auth.acceptInvite(code.trim(), email.trim(), password)) {
                    // legal.accept is called only after the server accepts the invite, and its
                    // result is handed to accountCreated.
                    AuthResult.Success -> navigator.accountCreated(
                        legal.accept(required = true),
                    )
                    is AuthResult.Failure -> submission.rejected(r)
                }
            }
        }
    }
    AutoFocus(focus)
    AuthLayout(
        title = "Set your password",
        subtitle = "Enter the invite code from your email along with the password you want to use.",
        error = submission.error,
        footer = { SignInPrompt { navigator.go(Route.Account("login")) } },
    ) {
        AccountField("Email address", email, { email = it }, FieldKind.EMAIL, true)
        // Focus lands on the code field, because the email may already be filled in from
        // initialEmail.
        AccountField("Invite code", code, { code = it }, FieldKind.CODE, true,
            error = if (tried) AccountChecks.required(code, "Enter the invite code") else null,
            focus = focus)
        AccountField("Password", password, { password = it }, FieldKind.NEW_PASSWORD, true,
            onImeAction = submit,
            error = if (tried) AccountChecks.newPassword(password) else null,
            hint = "At least 10 characters.")
        LegalConsent(
            accepted = accepted,
            onAcceptedChange = { accepted = it },
            error = if (tried && !accepted) "Agree to the Terms and Privacy Policy to create an account." else null,
            navigator = navigator,
        )
        SubmitButton("Set password", "Setting up…", submission.busy, onClick = submit)
    }
}
