package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import com.dratetor.gen2.ui.nav.Route
import org.koin.compose.koinInject

// Asks for the emailed code, checks it, and offers a resend or a way back.
@Composable
fun VerifyScreen(initialEmail: String, navigator: AccountNavigator) {
    val api = koinInject<AuthApi>()
    val submission = rememberSubmission()
    // Keyed on initialEmail, so a new address passed in replaces any edits.
    var email by remember(initialEmail) { mutableStateOf(initialEmail) }
    var code by remember { mutableStateOf("") }
    // Stays false until the first confirm, so the code field shows no "required" error before the
    // user has tried.
    var attemptedCode by remember { mutableStateOf(false) }

    var settingUp by remember { mutableStateOf<String?>(null) }
    // Attached to the code field, not the email field.
    val firstField = remember { FocusRequester() }

    // While the account is still being prepared, only the waiting message is shown.
    settingUp?.let { explanation ->
        AuthLayout(
            title = "We are setting things up",
            subtitle = "There is nothing more for you to do for now.",
            notice = explanation,
            footer = {
                FooterText("Already have the email?")
                RouteLink("Sign in") { navigator.go(signInRoute(email.trim())) }
            },
        ) { }
        // Returning here keeps the form and its AutoFocus out of composition.
        return
    }

    // Shared by the button and the keyboard's done action.
    val confirm = {
        attemptedCode = true
        if (email.isNotEmpty() && code.isNotEmpty()) {
            submission.run {
                val message = api.completeEmailSignUpWithCode(email, code).message
                // A non-null message means the account is still being prepared, so the screen
                // switches to the waiting view instead of going to sign-in.
                if (message != null) settingUp = message
                else navigator.go(signInRoute(email.trim()))
            }
        }
    }

    AutoFocus(firstField)
    AuthLayout(
        title = "Check your email",
        subtitle = "Enter the code we sent you. It expires in a few minutes and can be used once.",
        error = submission.error,
        notice = submission.notice,
        footer = {
            FooterText("Wrong address?")
            RouteLink("Start again") { navigator.go(Route.Account("signup")) }
        },
    ) {
        AccountField(
            label = "Email address",
            value = email,
            onChange = { email = it },
            kind = FieldKind.EMAIL,
            true,
        )
        AccountField(
            label = "Verification code",
            value = code,
            onChange = { code = it },
            kind = FieldKind.CODE,
            true,
            omitted = AccountChecks.required(code, "Enter the code from your email").takeIf { attemptedCode },
            focusRequester = firstField,
            onDone = confirm,
        )
        SubmitButton("Confirm email", "Checking…", submission.busy, onClick = confirm)
        SecondaryButton(
            text = "Send me another code",
            enabled = !submission.busy,
        ) {
            submission.run {
                // Only a null result posts the resend notice; any other result adds nothing here.
                when (api.resendEmailSignUpCode(email)) {
                    null -> submission.notice = "Another code is on its way. The most recent code is the one that works."
                    else -> Unit
                }
            }
        }
    }
}
