package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

private suspend fun sendEmailChange(
    auth: AuthApi,
    address: String,
    password: String,
    code: MutableState<String>,
    task: MutableState<SecurityTask>
) {
    val started = auth.startEmailChange(address.trim(), password)
    code.value = ""
    // Keeps the untrimmed address and the password in the task state.
    task.value = SecurityTask.Email(address, password, started.message)
}
