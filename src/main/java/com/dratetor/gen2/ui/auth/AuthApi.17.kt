package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class AuthApi(private val http: HttpClient) {
    private companion object

    /**
     * Fetches the sign-in security settings. On a non-success status the error body is read as an
     * [OnboardingStatus] and a [ServerException] is thrown.
     */
    suspend fun signInSecurity(): SignInSecurity {
        val r = http.request(serverUrl("api/auth/security")) {
            method = HttpMethod.Get
        }
        // Any 2xx status is parsed as SignInSecurity; every other status ends in the throw below.
        if (r.status.isSuccess()) return r.body()
        // An error body that fails to parse becomes null, so the fallback message and "NONE" still
        // go out with the real HTTP status.
        val err = runCatching { r.body<OnboardingStatus>() }.getOrNull()
        throw ServerException(
            message = err?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            status = r.status.value,
            next = err?.next ?: "NONE",
        )
    }

}
