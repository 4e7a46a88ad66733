package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

/** Verifies the emailed code. When the server answers WAIT its message is
 *  shown; otherwise the user is sent on to the sign-in screen. */
suspend fun verifyAndContinue(
    api: AuthApi,
    navigator: AccountNavigator,
    email: MutableState<String>,
    code: MutableState<String>,
    settingUp: MutableState<String>,
) {
    val status = api.verifyEmail(email.value.trim(), code.value.trim())
    // Only the exact "WAIT" keeps the user here. Any other value goes on to sign-in.
    if (status.next == "WAIT") {
        settingUp.value = status.message
    } else {
        navigator.go(signInRoute(email.value.trim()))
    }
}
