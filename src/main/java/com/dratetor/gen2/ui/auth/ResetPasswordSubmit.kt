/*
 * Completes a password reset through the auth API, then navigates to sign-in.
 */
package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

/** A successful reset ends by returning to sign-in. */
internal suspend fun resetPasswordSubmit(
    auth: AuthApi,
    navigator: AccountNavigator,
    email: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
) {
    // The password is sent as typed, while the email and code are trimmed.
    auth.resetPassword(email.value.trim(), code.value.trim(), password.value)
    navigator.go(signInRoute())
}
