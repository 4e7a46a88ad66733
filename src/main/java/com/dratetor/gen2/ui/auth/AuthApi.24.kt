package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// Failed replies carry an OnboardingStatus; it is turned into a ServerException with the
// server's message, the HTTP status and the next onboarding step.
class AuthApi(private val http: HttpClient) {

    private suspend inline fun <reified T> post(path: String): T {
        val resp = http.post(serverUrl("api/auth/$path"))
        if (!resp.status.isSuccess()) {
            // The error body may not be an OnboardingStatus, so a failed parse yields null instead
            // of hiding the HTTP error; a blank or missing message becomes the generic text, and a
            // missing next step becomes "NONE".
            val status = runCatching { resp.body<OnboardingStatus>() }.getOrNull()
            throw ServerException(
                status?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
                resp.status.value,
                status?.next ?: "NONE",
            )
        }
        // Only successful replies are decoded as T.
        return resp.body()
    }

    private suspend inline fun <reified B : Any, reified T : Any> post(path: String, body: B): T {
        val resp = http.post(serverUrl("api/auth/$path")) {
            // The JSON content type tells the client how to serialize the body passed to setBody.
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        if (!resp.status.isSuccess()) {
            val status = runCatching { resp.body<OnboardingStatus>() }.getOrNull()
            throw ServerException(
                status?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
                resp.status.value,
                status?.next ?: "NONE",
            )
        }
        return resp.body()
    }

    /**
     * The caller's block sets the method and anything else, since the URL only has the path.
     */
    private suspend inline fun <reified T> call(path: String, configure: HttpRequestBuilder.() -> Unit): T {
        val resp = http.request(serverUrl("api/auth/$path")) { configure() }
        if (!resp.status.isSuccess()) {
            val status = runCatching { resp.body<OnboardingStatus>() }.getOrNull()
            throw ServerException(
                status?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
                resp.status.value,
                status?.next ?: "NONE",
            )
        }
        return resp.body()
    }

    private companion object
}
