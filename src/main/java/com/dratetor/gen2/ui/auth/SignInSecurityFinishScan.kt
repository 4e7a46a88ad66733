package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

private suspend fun finishScan(
    auth: AuthApi,
    code: MutableState<String>,
    task: MutableState<SecurityTask>,
    done: MutableState<String>,
    state: MutableState<SignInSecurity>,
    error: MutableState<String>
) {
    // If confirmation throws, the scan task and typed code stay in place.
    val result = auth.confirmAuthenticator(code.value.trim())
    task.value = SecurityTask.None
    done.value = result.message
    loadSecurity(auth, state, error)
}
