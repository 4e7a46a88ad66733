package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class AuthApi(
    private val http: HttpClient,
) {

    private companion object

    /** The countries users can sign up from. */
    suspend fun signUpCountries(): List<SignUpCountry> {
        val res = http.request(serverUrl("api/auth/signup/countries")) {
            method = HttpMethod.Get
        }
        // Any 2xx status decodes as the country list.
        if (res.status.isSuccess()) return res.body()
        // On failure the server's error body supplies the message and the next step.
        val err = runCatching { res.body<OnboardingStatus>() }.getOrNull()
        // An unreadable error body or blank message falls back to the generic text and "NONE"; the
        // HTTP status is always passed on.
        throw ServerException(
            err?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            res.status.value,
            err?.next ?: "NONE",
        )
    }

}
