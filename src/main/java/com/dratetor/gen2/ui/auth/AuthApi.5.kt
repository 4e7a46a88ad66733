package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class AuthApi(
    private val http: HttpClient,
) {
    private companion object

    /** Sign out. */
    suspend fun signOut(): OnboardingStatus = request<OnboardingStatus>("signout") {
        method = HttpMethod.Post
    }

    // Sends a request to api/auth/<path>; a failed response is read as an OnboardingStatus
    // to build the ServerException.
    private suspend inline fun <reified T> request(
        path: String,
        block: HttpRequestBuilder.() -> Unit,
    ): T {
        val response = http.request {
            url(serverUrl("api/auth/$path"))
            // Runs after url() is set, so the caller's block can still replace the URL.
            block()
        }
        if (response.status.isSuccess()) {
            return response.body<T>()
        }
        // An error body may be empty or not shaped like OnboardingStatus; that parse failure is
        // swallowed, so a ServerException with the fallback message and "NONE" is still thrown.
        val envelope = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        throw ServerException(
            envelope?.message?.takeIf { it.isNotBlank() }
                ?: "Something went wrong. Try again.",
            response.status.value,
            envelope?.next ?: "NONE",
        )
    }
}
