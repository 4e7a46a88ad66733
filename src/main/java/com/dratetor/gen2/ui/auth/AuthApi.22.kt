package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class AuthApi(private val http: HttpClient) {

    private companion object

    /**
     * Posts the code to api/auth/email/change/code, returns the onboarding status on success, else
     * throws ServerException carrying the HTTP status.
     */
    suspend fun finishEmailChange(code: String): OnboardingStatus {
        val path = "email/change/code"
        val builder = HttpRequestBuilder().apply {
            url(serverUrl("api/auth/" + path))
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(CodeBody(code))
        }
        val response = HttpStatement(builder, http).execute()
        if (response.status.isSuccess()) {
            return response.body<OnboardingStatus>()
        }
        // An error reply may still carry a status with a message and the next step.
        val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // Blank or unreadable error bodies fall back to a generic message and "NONE" as next step,
        // so callers always get text and a step.
        throw ServerException(
            failure?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            response.status.value,
            failure?.next ?: "NONE",
        )
    }
}
