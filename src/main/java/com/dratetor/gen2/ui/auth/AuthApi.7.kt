package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class AuthApi(private val http: HttpClient) {
    /**
     * POST `/api/auth/unlock` with the given password.
     * Returns the server's [OnboardingStatus] on success and throws
     * [ServerException] otherwise, carrying the server's message (or a
     * generic one), the HTTP status code and the `next` step ("NONE" if
     * the server gave none).
     */
    @Throws(ServerException::class)
    suspend fun unlock(password: String): OnboardingStatus =
        post("auth/unlock") {
            setBody(PasswordBody(password))
        }.body()

    private suspend inline fun post(
        path: String,
        block: HttpRequestBuilder.() -> Unit,
    ): HttpResponse {
        val response = http.request(serverUrl("api/$path")) {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            // The caller's block runs last, so it can override the method or content type set
            // above.
            block()
        }
        // Any 2xx returns the undecoded response; the caller picks the body type.
        if (response.status.isSuccess()) return response
        // Error responses are read in the same shape as a successful one.
        val body = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // An undecodable error body leaves body null, so the generic message and "NONE" are used
        // instead of a parse failure escaping.
        val message = body?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again."
        throw ServerException(message, response.status.value, body?.next ?: "NONE")
    }

    private companion object
}
