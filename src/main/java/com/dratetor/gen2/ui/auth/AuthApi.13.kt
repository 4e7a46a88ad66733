package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class AuthApi {

    private companion object

    private val http = HttpClient {
        install(ContentNegotiation) {
            // Extra server fields are ignored, and absent nullable fields decode as null instead
            // of failing.
            json(Json { ignoreUnknownKeys = true; explicitNulls = false })
        }
    }

    suspend fun resendCode(email: String): OnboardingStatus =
        postAuth("otp/resend", EmailBody(email))

/** One POST to `api/auth/...`, decoding a 2xx response as a status and throwing a ServerException otherwise. */
    private suspend inline fun <reified T> postAuth(path: String, body: T): OnboardingStatus {
        val response = http.post(serverUrl("api/auth/$path")) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        if (response.status.isSuccess()) return response.body<OnboardingStatus>()
        // The error body may not be a status at all; fall back to defaults then.
        val error = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // A blank or missing message becomes the generic text and a missing next becomes "NONE",
        // so callers always get both.
        throw ServerException(
            error?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            response.status.value,
            error?.next ?: "NONE",
        )
    }
}
