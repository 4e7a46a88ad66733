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

class AuthApi(
    private val http: HttpClient,
) {
    // On a non-success status the error body is read as an OnboardingStatus to build the ServerException.
    suspend fun confirmEmail(account: String, code: String): OnboardingStatus {
        val res = http.post(serverUrl("api/auth/email/confirm")) {
            contentType(ContentType.Application.Json)
            setBody(ConfirmEmailBody(account, code))
        }
        if (res.status.isSuccess()) return res.body()
        // An unparseable error body yields null instead of throwing, so the exception falls back
        // to the generic message and next "NONE"; a blank message also uses the generic text.
        val body = runCatching { res.body<OnboardingStatus>() }.getOrNull()
        throw ServerException(
            body?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            res.status.value,
            body?.next ?: "NONE",
        )
    }

}
