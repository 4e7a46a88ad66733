package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.legal.LegalLibrary
import java.util.concurrent.CancellationException

/**
 * Loads the current legal documents at submit time, then accepts the invite against their version
 * and returns to sign-in. A failed document load is reported as a server error.
 */
internal suspend fun acceptInviteSubmit(
    legal: LegalLibrary,
    auth: AuthApi,
    navigator: AccountNavigator,
    email: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
) {
    val documents = try {
        legal.load()
    } catch (cause: CancellationException) {
        throw cause
    } catch (e: Exception) {
        throw ServerException("The Legal pages could not be loaded. Reload the page to try again.", 0)
    }
    // This runs only after the load succeeds, so acceptance always uses the version just loaded.
    auth.acceptInvite(
        email.value.trim(),
        code.value.trim(),
        password.value,
        documents.version,
    )
    navigator.go(signInRoute())
}
