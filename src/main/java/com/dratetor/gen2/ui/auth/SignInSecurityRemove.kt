package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

private suspend fun removeSecurity(
    auth: AuthApi,
    task: MutableState<SecurityTask>,
    done: MutableState<String>,
    state: MutableState<SignInSecurity>,
    error: MutableState<String>
) {
    val result = auth.removeAuthenticator()
    // The task closes and the message shows only if removal returned without throwing.
    task.value = SecurityTask.None
    done.value = result.message
    loadSecurity(auth, state, error)
}
