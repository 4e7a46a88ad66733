package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

class AuthApi {

    private val http = HttpClient {
        install(ContentNegotiation) { json() }
        expectSuccess = false   // we read 4xx/5xx bodies ourselves → friendly errors
    }

    /** Confirm it's you with your received code → the onboarding status. */
    suspend fun confirmItIsYou(code: String): OnboardingStatus {
        // A non-2xx reply does not throw here because expectSuccess is off; the status is checked
        // below instead.
        val resp = http.preparePost(serverUrl("api/auth/confirm")) {
            contentType(ContentType.Application.Json)
            setBody(CodeBody(code))
        }.execute()
        return if (resp.status.isSuccess()) {
            resp.body()
        } else {
            // error envelope: {message, next}
            val err = runCatching { resp.body<OnboardingStatus>() }.getOrNull()
            // A blank or unreadable error body falls back to the generic text, and a missing next
            // becomes "NONE", so callers always get a message, the HTTP status and a next value.
            throw ServerException(
                err?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
                resp.status.value,
                err?.next ?: "NONE",
            )
        }
    }

    private companion object
}
