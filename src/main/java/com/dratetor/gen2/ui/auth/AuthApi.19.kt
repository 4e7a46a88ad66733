package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable

/**
 * Both fields default to "" so an error body missing either key still decodes.
 */
@Serializable
data class OnboardingStatus(
    val next: String = "",
    val message: String = "",
)

@Serializable private data class CodeBody(val code: String)

/**
 * Auth handshake client.
 *
 * Failures map a non-2xx response body to a [ServerException] using the backend's
 * `message`/`next` fields, falling back to a plain message when the body isn't an
 * onboarding status.
 */
class AuthApi(private val http: HttpClient) {

    private companion object

    /** Confirms an authenticator code with the server. */
    suspend fun confirmAuthenticator(code: String): OnboardingStatus =
        post("authenticator/confirm", CodeBody(code)).body()

    // --- shared -----------------------------------------------------------------

    /** POST [body] to [path] under `api/auth/`; on a non-2xx response attempt to decode an
     * [OnboardingStatus] error body and throw it as a [ServerException]. Returns the
     * response for the caller to decode. */
    private suspend inline fun <reified T> post(path: String, body: T): HttpResponse {
        val response = http.request(serverUrl("api/auth/$path")) {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        if (response.status.isSuccess()) return response
        // Catching everything means a non-JSON or malformed error body still yields a
        // ServerException carrying the real HTTP status.
        val err = try {
            response.body<OnboardingStatus>()
        } catch (_: Throwable) {
            null
        }
        // A decoded body with no `next` keeps "", while "NONE" appears only when the body could
        // not be decoded. A blank message falls back to the generic text.
        throw ServerException(
            message = err?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            httpStatus = response.status.value,
            next = err?.next ?: "NONE",
        )
    }
}
