package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import org.koin.compose.koinInject

@Composable
fun ForgotPasswordScreen(navigator: AccountNavigator) {
    val auth = koinInject<AuthApi>()
    val submission = rememberSubmission()
    val email = remember { mutableStateOf("") }
    val attempted = remember { mutableStateOf(false) }
    val firstField = remember { FocusRequester() }

    fun submit() {
        // Set before the emptiness check so the required-field error shows only after the first
        // submit, not on an untouched form.
        attempted.value = true
        if (email.value.isNotEmpty()) {
            submission.run {
                // The trimmed address is both sent and carried into the reset route, so the next
                // screen starts with exactly what was submitted.
                val address = email.value.trim()
                when (val result = auth.forgotPassword(address)) {
                    is Outcome.Success -> navigator.go(
                        resetPasswordRoute(address, "If an account exists for that address, a reset code is on its way."),
                    )
                    is Outcome.Failure -> fail(result.problem.message)
                }
            }
        }
    }

    AutoFocus(firstField)
    AuthLayout(
        title = "Forgotten your password?",
        subtitle = "Tell us the address on the account and we will send a code to reset it.",
        error = submission.error,
        footer = {
            FooterText("Remembered it?")
            RouteLink("Sign in", onClick = { navigator.go(signInRoute()) })
        },
    ) {
        AccountField(
            value = email.value,
            onValueChange = { email.value = it },
            label = "Email address",
            field = FieldKind.EMAIL,
            focusRequester = firstField,
            error = AccountChecks.required(email.value, "An email address is required").takeIf { attempted.value },
            last = true,
            onImeAction = ::submit,
        )
        // Shares submit with the keyboard action, so both paths apply the same check.
        SubmitButton("Send reset code", "Sending…", busy = submission.busy, onClick = ::submit)
    }
}

@Composable
fun ResetPasswordScreen(
    initialEmail: String,
    navigator: AccountNavigator,
) {
    val auth = koinInject<AuthApi>()
    val submission = rememberSubmission()
    // Keyed on initialEmail, so arriving with a different address replaces the field's contents,
    // while the user's edits survive recomposition.
    val resetEmail = remember(initialEmail) { mutableStateOf(initialEmail) }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val attempted = remember { mutableStateOf(false) }
    val firstField = remember { FocusRequester() }

    AutoFocus(firstField)
    AuthLayout(
        title = "Choose a new password",
        subtitle = "Enter the code we emailed you along with the password you want to use.",
        error = submission.error,
        notice = submission.notice,
        footer = {
            FooterText(text = "Have a code from your email?")
            RouteLink(text = "Sign in", onClick = {
                navigator.go(signInRoute())
            })
        },
    ) {
        resetPasswordForm(resetEmail, firstField, { resetPasswordSubmit(submission, attempted, resetEmail, code, password, auth, navigator) }, submission, auth, code, attempted, password)
    }
}
