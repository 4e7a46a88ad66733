package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableState
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.legal.LegalLibrary
import java.util.concurrent.CancellationException

/**
 * The sign-up submit routine behind the Sign up button. It loads the Legal
 * Library first and then sends the collected form, together with the version
 * of the legal pages that was agreed to, to the backend.
 *
 * A failure to load the Legal Library is reported as a [ServerException];
 * cancellation is passed on unchanged.
 */
internal suspend fun signUpSubmit(
    library: LegalLibrary,
    api: AuthApi,
    navigator: AccountNavigator,
    email: MutableState<String>,
    password: MutableState<String>,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    tenantName: MutableState<String>,
    tenantCode: MutableState<String>,
    chosen: MutableState<List<SignUpCountry>>,
    timeZone: MutableState<String>,
) {
    // The Legal Library loads before sign-up so that the agreed version can be sent. If it fails
    // to load, no sign-up request is made.
    val terms = try {
        library.load()
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic catch so that it is not turned into a
        // ServerException.
        throw e
    } catch (e: Exception) {
        throw ServerException(
            "The Legal pages could not be loaded. Reload the page to try again.",
            0,
        )
    }

    // A blank first name, last name or time zone is sent as null. The password is sent untrimmed.
    api.signUp(
        SignUpBody(
            email.value.trim(),
            password.value,
            firstName.value.trim().ifEmpty { null },
            lastName.value.trim().ifEmpty { null },
            tenantName.value.trim(),
            tenantCode.value.trim(),
            chosen.value.map { it.code },
            terms.version,
            timeZone.value.ifEmpty { null },
        )
    )
    // This runs only if signUp returns without throwing.
    navigator.go(emailRoute("verify", email.value.trim()))
}
