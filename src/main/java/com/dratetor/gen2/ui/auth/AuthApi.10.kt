package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class AuthApi(private val http: HttpClient) {

    private companion object

    /** Create an account. Solves the work challenge and retries once if the server asks for a new proof. */
    suspend fun signUp(body: SignUpBody): OnboardingStatus {
        // Keeps the latest proof refusal so it can be rethrown once both attempts are used up.
        var refused: ServerException? = null
        // At most two attempts, and each one asks for a fresh challenge.
        repeat(2) {
            val challenge = challenge("signup", body.email)
            // A null solution throws outside the try, so it is never retried.
            val proof = WorkSolver.solve(challenge)
                ?: throw ServerException("We could not check this sign-up. Please try again.", 0)
            try {
                val signed = body.copy(proof = proof)
                val response = http.request(serverUrl("api/auth/signup")) {
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    setBody(signed)
                }
                if (!response.status.isSuccess()) {
                    // The error body is optional; fall back to a generic message when it can't be read.
                    val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
                    val message = failure?.message?.takeIf { it.isNotBlank() }
                        ?: "Something went wrong. Try again."
                    // Defaulting next to NONE keeps a missing field from counting as a proof
                    // refusal.
                    throw ServerException(message, response.status.value, failure?.next ?: "NONE")
                }
                return response.body<OnboardingStatus>()
            } catch (failure: ServerException) {
                // A refused proof is retried with a fresh challenge; anything else is real.
                if (failure.next != "PROOF") throw failure
                refused = failure
            }
        }
        throw refused ?: ServerException("We could not check this sign-up. Please try again.", 0)
    }

}
