package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class AuthApi(private val http: HttpClient) {

    /**
     * Fetch a fresh work challenge for [purpose] and [email].
     * A non-success response throws [ServerException].
     */
    suspend fun challenge(purpose: String, email: String): WorkChallenge {
        val resp = http.post(serverUrl("api/auth/" + "challenge")) {
            contentType(ContentType.Application.Json)
            setBody(ChallengeBody(purpose, email))
        }
        // Checked before any decoding, so an error body is never parsed as a WorkChallenge; the
        // HTTP status code is passed on in ServerException.
        if (!resp.status.isSuccess()) {
            // The error body is optional; fall back to a generic message and no next step.
            val failure = runCatching { resp.body<OnboardingStatus>() }.getOrNull()
            // A blank server message counts as absent, the same as an unparsable body.
            throw ServerException(
                failure?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
                resp.status.value,
                failure?.next ?: "NONE",
            )
        }
        return resp.body<WorkChallenge>()
    }

    private companion object
}
