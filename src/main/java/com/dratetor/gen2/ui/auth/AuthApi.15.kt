package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.serverUrl
import com.dratetor.gen2.ui.data.ServerException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class AuthApi(private val http: HttpClient) {

    private companion object

    suspend fun resetPassword(email: String, code: String, newPassword: String): OnboardingStatus {
        val resp = http.post(serverUrl("api/auth/password/reset")) {
            contentType(ContentType.Application.Json); setBody(ResetBody(email, code, newPassword))
        }
        // On a 2xx reply, the body is decoded as OnboardingStatus, inferred from the return type.
        if (resp.status.isSuccess()) return resp.body()
        // A failed reply may still carry an OnboardingStatus with a message and the next step.
        val err = runCatching { resp.body<OnboardingStatus>() }.getOrNull()
        // A blank or missing message falls back to generic text, and next becomes "NONE" when the
        // error body can't be parsed.
        throw ServerException(err?.message?.ifBlank { null } ?: "Something went wrong. Try again.",
            resp.status.value, err?.next ?: "NONE")
    }
}
