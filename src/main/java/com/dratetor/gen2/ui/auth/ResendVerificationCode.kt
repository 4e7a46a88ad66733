package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

/**
 * Asks the backend to send a fresh verification code and shows the returned
 * message as the submission's notice.
 */
suspend fun resendVerificationCode(
    submission: Submission,
    api: AuthApi,
    email: MutableState<String>,
) {
    // The email is trimmed as at sign-up. The notice changes only if the call returns.
    val status = api.resendCode(email.value.trim())
    submission.notice = status.message
}
