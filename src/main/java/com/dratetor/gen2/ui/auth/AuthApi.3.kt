package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class AuthApi(private val http: HttpClient) {

    /** Sign in with the account code. On a failed response throws ServerException carrying the
     *  server's message (or a generic one), the HTTP status and the server's next step ("NONE" if absent). */
    suspend fun signInCode(code: String): SignInResult {
        val response = http.post(serverUrl("api/auth/signin/code")) {
            contentType(ContentType.Application.Json)
            setBody(CodeBody(code))
        }
        // Only 2xx responses are decoded as SignInResult; every other status throws below.
        if (response.status.isSuccess()) return response.body()
        // An error body that is empty or doesn't parse as OnboardingStatus becomes null, so the
        // generic message and "NONE" apply instead of a decode exception.
        val status = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        throw ServerException(
            message = status?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            status = response.status.value,
            next = status?.next ?: "NONE",
        )
    }

    private companion object

}
