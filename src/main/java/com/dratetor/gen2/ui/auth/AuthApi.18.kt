package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

/**
 * HTTP client for the Auth service.
 */
class AuthApi(private val http: HttpClient) {

    private companion object

    /**
     * Returns the parsed body on success; otherwise throws a ServerException built from the
     * error body, if it can be read.
     */
    private suspend inline fun <reified T : Any> postJson(response: HttpResponse): T {
        if (response.status.isSuccess()) return response.call.body<T>()
        // Any failure reading the error body, such as an empty or non-JSON reply, yields null so
        // the HTTP status still surfaces.
        val status = try { response.call.body<OnboardingStatus>() } catch (_: Throwable) { null }
        // A blank message also gets the generic text.
        val message = status?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again."
        // Without a readable body, next falls back to "NONE".
        throw ServerException(message, response.status.value, status?.next ?: "NONE")
    }

    /** Start the Authenticator enrollment challenge. */
    suspend fun startAuthenticator(): AuthenticatorStart =
        postJson(http.post(serverUrl("api/auth/authenticator/start")))

}
