package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/** Client for the server's `/api/auth` endpoints. */
class AuthApi(private val http: HttpClient) {

    private companion object

    /** Email-code sign-in. Throws [ServerException] when the server answers with an error status. */
    suspend fun signInEmailCode(): SignInResult =
        post("signin/email-code") { }

    private suspend inline fun <reified T> post(
        path: String,
        builder: HttpRequestBuilder.() -> Unit,
    ): T = call(path) {
        method = HttpMethod.Post
        // The caller's builder runs after the method is set, so it can still override it.
        builder()
    }

    /**
     * Inline with reified T so the success body deserializes to the caller's type.
     */
    private suspend inline fun <reified T> call(
        path: String,
        builder: HttpRequestBuilder.() -> Unit
    ): T {
        val response: HttpResponse = http.request(serverUrl("api/auth/$path"), builder)
        if (response.status.isSuccess()) {
            return response.body()
        } else {
            // On an error status the body is read as OnboardingStatus for the message and next step.
            val onboarding = runCatching { response.body<OnboardingStatus>() }.getOrNull()
            // An unreadable body or a blank message falls back to the generic text, and a missing
            // next step becomes "NONE", so the exception always carries both.
            throw ServerException(
                onboarding?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
                response.status.value,
                onboarding?.next ?: "NONE"
            )
        }
    }
}
