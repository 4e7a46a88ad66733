package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

/** Requests the reset code, then carries the account to the reset screen. */
internal suspend fun forgotPasswordSubmit(
    auth: AuthApi,
    navigator: AccountNavigator,
    email: MutableState<String>,
) {
    auth.forgotPassword(email.value.trim())
    // Navigation happens only if the request returns without throwing.
    navigator.go(emailRoute("reset", email.value.trim()))
}
