package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.http.isSuccess

class AuthApi(private val http: HttpClient) {

    /**
     * Posts to the lock endpoint and returns the resulting onboarding status.
     */
    @Throws(ServerException::class)
    suspend fun lock(): OnboardingStatus {
        return post("lock")
    }

    // Posts to the auth endpoint; on a non-success status the error body is read
    // (if possible) to build the ServerException.
    @Throws(ServerException::class)
    private suspend fun post(path: String): OnboardingStatus {
        // lock() resolves here to api/auth/lock.
        val response = http.post(serverUrl("api/auth/$path"))
        if (response.status.isSuccess()) return response.body()
        // An error body that fails to parse gives null, so the exception gets the generic message
        // and "NONE".
        val status = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // A blank server message also falls back to the generic text.
        throw ServerException(
            status?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            response.status.value,
            status?.next ?: "NONE",
        )
    }

    private companion object
}
