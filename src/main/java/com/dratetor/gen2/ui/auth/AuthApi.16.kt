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

// Posts the invite details to the server and returns the onboarding status,
// or throws a ServerException carrying the server's message when the call fails.
class AuthApi(private val http: HttpClient) {
    private companion object

    /** Accepts an invite, setting the new password and the accepted terms version. */
    suspend fun acceptInvite(
        email: String,
        code: String,
        newPassword: String,
        termsVersion: String,
    ): OnboardingStatus {
        val acceptInviteUrl = serverUrl("api/auth/invite/accept")
        val response = http.post(acceptInviteUrl) {
            // The JSON content type selects how AcceptInviteBody is serialized.
            contentType(ContentType.Application.Json)
            setBody(AcceptInviteBody(email, code, newPassword, termsVersion))
        }
        // Only a 2xx status is decoded as the result.
        if (response.status.isSuccess()) return response.body()
        // An error response may still carry an OnboardingStatus body with a message.
        val body = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // A blank or unreadable message falls back to a generic one, and a missing next step
        // becomes "NONE", so callers always get text, the HTTP status code and a next value.
        throw ServerException(
            body?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            response.status.value,
            body?.next ?: "NONE",
        )
    }
}
