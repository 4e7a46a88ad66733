package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class AuthApi(private val http: HttpClient) {

    private companion object {
    }

    /**
     * Sends the new email with the current password. Any non-2xx status throws ServerException
     * instead of returning.
     */
    suspend fun startEmailChange(email: String, password: String): OnboardingStatus {
        val path = "email/change"
        val builder = HttpRequestBuilder()
        builder.url(serverUrl("api/auth/$path"))
        builder.method = HttpMethod.Post
        builder.contentType(ContentType.Application.Json)
        builder.setBody(EmailChangeBody(email, password))
        val response: HttpResponse = HttpStatement(builder, http).execute()
        if (response.status.isSuccess()) {
            return response.body<OnboardingStatus>()
        }
        // A failed response may still carry an OnboardingStatus with a message and the next step.
        val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // A blank or unreadable error body falls back to a generic message, and a missing next
        // step becomes "NONE", so the exception always carries a message, a next step and the HTTP
        // status code.
        throw ServerException(
            failure?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            response.status.value,
            failure?.next ?: "NONE",
        )
    }

}
