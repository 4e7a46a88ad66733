package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.http.isSuccess

/** Talks to `/api/auth`. */
class AuthApi(private val http: HttpClient) {

    private companion object

    /**
     * Removes the authenticator from the account. A successful response is decoded as an
     * [OnboardingStatus]; otherwise the error body's `message` and `next` (when it can be
     * decoded) are surfaced as a [ServerException].
     */
    suspend fun removeAuthenticator(): OnboardingStatus {
        val path = "authenticator/remove"
        val response = http.post(serverUrl("api/auth/" + path))
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Error bodies reuse the OnboardingStatus shape; an undecodable body yields null, so the
        // defaults below apply instead of a decoding error hiding the HTTP status.
        val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // A blank or absent message gets generic text; an absent next becomes "NONE".
        throw ServerException(
            failure?.message?.takeIf { !it.isBlank() } ?: "Something went wrong. Try again.",
            response.status.value,
            failure?.next ?: "NONE",
        )
    }
}
