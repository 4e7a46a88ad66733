package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.serverUrl
import com.dratetor.gen2.ui.data.ServerException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class AuthApi(private val http: HttpClient) {

    private companion object

    // Posts the credentials; on failure the body is read as an OnboardingStatus for the error details.
    suspend fun signIn(email: String, password: String, tenantCode: String): SignInResult {
        val response = http.post(serverUrl("api/auth/signin")) {
            contentType(ContentType.Application.Json)
            setBody(SignInBody(email, password, tenantCode))
        }
        if (response.status.isSuccess()) {
            return response.body<SignInResult>()
        } else {
            // runCatching stops an unreadable or non-JSON error body from replacing the
            // ServerException; err is then null and the defaults below apply.
            val err = runCatching { response.body<OnboardingStatus>() }.getOrNull()
            // A blank server message counts as missing, so some text is always shown.
            throw ServerException(
                message = err?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
                statusCode = response.status.value,
                next = err?.next ?: "NONE",
            )
        }
    }

}
