package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState

/** Re-requests the code and shows the server's notice. */
internal suspend fun resetPasswordRequestNotice(
    submission: Submission,
    auth: AuthApi,
    email: MutableState<String>,
) {
    // Stays on this screen. Only the notice changes, with no navigation.
    submission.notice = auth.forgotPassword(email.value.trim()).message
}
