package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class AuthApi(private val http: HttpClient) {

    /** Fetches the current session; on failure the server's onboarding status is read for the error. */
    suspend fun session(): Session {
        val r = http.request(serverUrl("api/auth/" + "session")) {
            method = HttpMethod.Get
        }
        if (r.status.isSuccess()) return r.body()
        // The error body may not parse as OnboardingStatus; a failed read gives null, so the
        // generic message and "NONE" are used instead.
        val err = runCatching { r.body<OnboardingStatus>() }.getOrNull()
        // A blank server message also falls back to the generic text.
        throw ServerException(
            err?.message?.ifBlank { null } ?: "Something went wrong. Try again.",
            r.status.value,
            err?.next ?: "NONE",
        )
    }

    private companion object {
        const val SIGN_UP = "signup"
        const val NEXT_PROOF = "PROOF"
        const val CANNOT_CHECK = "We could not check this sign-up. Please try again."
    }
}
