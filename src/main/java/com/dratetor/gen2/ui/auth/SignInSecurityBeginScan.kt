package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

private suspend fun beginScan(
    auth: AuthApi,
    code: MutableState<String>,
    task: MutableState<SecurityTask>
) {
    val enrollment = auth.startAuthenticator()
    // Clears any earlier code only after enrollment starts; a throw changes nothing.
    code.value = ""
    task.value = SecurityTask.Scan(enrollment)
}
