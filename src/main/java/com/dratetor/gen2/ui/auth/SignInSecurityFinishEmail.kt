package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

private suspend fun finishEmail(
    auth: AuthApi,
    onEmailChanged: suspend () -> Unit,
    code: MutableState<String>,
    task: MutableState<SecurityTask>,
    done: MutableState<String>,
    state: MutableState<SignInSecurity>,
    error: MutableState<String>
) {
    // If this call throws, the email task and typed code stay in place.
    val result = auth.finishEmailChange(code.value.trim())
    task.value = SecurityTask.None
    done.value = result.message
    loadSecurity(auth, state, error)
    // Runs last, after the task closes and loadSecurity completes.
    onEmailChanged()
}
