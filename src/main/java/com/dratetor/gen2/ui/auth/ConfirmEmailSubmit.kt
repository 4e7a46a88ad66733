package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

/** Submits the confirmation code, then shows the server's message in place. */
internal suspend fun confirmEmailSubmit(
    auth: AuthApi,
    account: String,
    code: MutableState<String>,
    done: MutableState<String?>,
) {
    // Only the code is trimmed. The account is sent as given.
    done.value = auth.confirmEmail(account, code.value.trim()).message
}
