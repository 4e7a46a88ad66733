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
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)

@Serializable
data class SignupRequest(val email: String, val password: String, val displayName: String)

@Serializable
data class EmailBody(val email: String)

/**
 * The server's onboarding signal. [next] names the next onboarding step; [message] is the
 * human-readable server text, used as the error copy.
 */
@Serializable
data class OnboardingStatus(
    val next: String? = null,
    val message: String? = null,
)

/**
 * The result of the login call: either a fully authed [Session], a [Blocked] onboarding signal (403),
 * a bad-credentials failure (401, the server's message), or a [Failure] (any other status).
 */
sealed interface LoginResult {
    data class Success(val session: Session) : LoginResult
    /** 403: [next] is the server's step string as sent, possibly null. */
    data class Blocked(val next: String?, val message: String) : LoginResult
    data class BadCredentials(val message: String) : LoginResult
    data class Failure(val message: String) : LoginResult
}

/**
 * Client for the `api/auth/` endpoints.
 */
class AuthApi(private val http: HttpClient) {
    /**
     * Login by email or username. Maps the `{token,user}` response onto [Session].
     */
    suspend fun login(usernameOrEmail: String, password: String): LoginResult {
        // Only the password length is logged, so the password itself never reaches the log.
        Log.d(TAG, "POST /auth/login userOrEmail=$usernameOrEmail password=[${password.length} chars]")
        val response = http.post(serverUrl("api/auth/login")) {
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(usernameOrEmail, password))
        }
        Log.d(TAG, "POST /auth/login -> ${response.status}")
        return when {
            response.status.isSuccess() -> {
                val body = response.body<LoginResponse>()
                // A successful login never carries a refresh token and always marks onboarding
                // incomplete; only the token and user fields of the response are used.
                LoginResult.Success(
                    Session(
                        accessToken = body.token,
                        refreshToken = null,
                        user = User(
                            id = body.user.id,
                            email = body.user.email,
                            fullName = body.user.displayName,
                            onboardingComplete = false,
                        ),
                    )
                )
            }
            // A missing body or blank message still yields Blocked, with the generic copy as its
            // message and next left null.
            response.status.value == 403 -> {
                val gated = response.bodyNullable<GatedResponse>()
                val message = gated?.message?.takeIf { it.isNotBlank() }
                    ?: "Something went wrong. Try again."
                LoginResult.Blocked(next = gated?.next, message = message)
            }
            // With no usable server message, a 401 falls back to the credentials text rather than
            // the generic one.
            response.status.value == 401 -> LoginResult.BadCredentials(
                message = messageFromBody(response) ?: "Incorrect email or password.",
            )
            else -> LoginResult.Failure(messageFromBody(response) ?: "Something went wrong. Try again.")
        }
    }

    private companion object
}
