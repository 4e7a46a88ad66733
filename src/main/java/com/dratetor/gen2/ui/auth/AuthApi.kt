package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * HTTP client for the `/api/auth` endpoints, on the app's one client (its cookies and CSRF
 * header go with every call).
 *
 * Failed replies carry an OnboardingStatus; it is turned into a ServerException with the
 * server's message, the HTTP status and the next onboarding step.
 */
class AuthApi(private val http: HttpClient) {

    /** Fetches the current session; on failure the server's onboarding status is read for the error. */
    suspend fun session(): Session {
        val r = http.request(serverUrl("api/auth/" + "session")) {
            method = HttpMethod.Get
        }
        if (r.status.isSuccess()) return r.body()
        // The error body may not parse as OnboardingStatus; a failed read gives null, so the
        // generic message and "NONE" are used instead.
        val err = runCatching { r.body<OnboardingStatus>() }.getOrNull()
        // A blank server message also falls back to the generic text.
        throw ServerException(
            err?.message?.ifBlank { null } ?: "Something went wrong. Try again.",
            r.status.value,
            err?.next ?: "NONE",
        )
    }

    // Posts the credentials; on failure the body is read as an OnboardingStatus for the error details.
    // A null tenantCode leaves the choice to the server, which answers with the tenants to pick from.
    suspend fun signIn(email: String, password: String, tenantCode: String?): SignInResult {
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
                status = response.status.value,
                next = err?.next ?: "NONE",
            )
        }
    }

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

    /** Email-code sign-in. Throws [ServerException] when the server answers with an error status. */
    suspend fun signInEmailCode(): SignInResult =
        post("signin/email-code")

    /** Sign out. */
    suspend fun signOut(): OnboardingStatus = call<OnboardingStatus>("signout") {
        method = HttpMethod.Post
    }

    /**
     * Posts to the lock endpoint and returns the resulting onboarding status.
     */
    @Throws(ServerException::class)
    suspend fun lock(): OnboardingStatus {
        // Resolves to api/auth/lock.
        return post("lock")
    }

    /**
     * POST `/api/auth/unlock` with the given password.
     * Returns the server's [OnboardingStatus] on success and throws
     * [ServerException] otherwise, carrying the server's message (or a
     * generic one), the HTTP status code and the `next` step ("NONE" if
     * the server gave none).
     */
    @Throws(ServerException::class)
    suspend fun unlock(password: String): OnboardingStatus =
        post("unlock", PasswordBody(password))

    /** Asks for a confirmation code by email, for the "confirm it is you" step. */
    suspend fun sendConfirmCode(): OnboardingStatus {
        val response = http.post(serverUrl("api/auth/confirm/email-code"))
        // Unlike the error path, a success body that fails to parse as OnboardingStatus throws
        // rather than falling back.
        if (response.status.isSuccess()) return response.body()
        // Error responses may still carry an OnboardingStatus with a message and the next step
        val error = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // A blank or unreadable error body falls back to a generic message, and to "NONE" as the
        // next step; the HTTP status code is always passed on.
        throw ServerException(
            error?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            response.status.value,
            error?.next ?: "NONE",
        )
    }

    /** Confirm it's you with your received code → the onboarding status. */
    suspend fun confirmItIsYou(code: String): OnboardingStatus {
        // The shared client does not throw on a non-2xx reply (expectSuccess is off); the status
        // is checked below instead.
        val resp = http.preparePost(serverUrl("api/auth/confirm")) {
            contentType(ContentType.Application.Json)
            setBody(CodeBody(code))
        }.execute()
        return if (resp.status.isSuccess()) {
            resp.body()
        } else {
            // error envelope: {message, next}
            val err = runCatching { resp.body<OnboardingStatus>() }.getOrNull()
            // A blank or unreadable error body falls back to the generic text, and a missing next
            // becomes "NONE", so callers always get a message, the HTTP status and a next value.
            throw ServerException(
                err?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
                resp.status.value,
                err?.next ?: "NONE",
            )
        }
    }

    /** Create an account. Solves the work challenge and retries once if the server asks for a new proof. */
    suspend fun signUp(body: SignUpBody): OnboardingStatus {
        // Keeps the latest proof refusal so it can be rethrown once both attempts are used up.
        var refused: ServerException? = null
        // At most two attempts, and each one asks for a fresh challenge.
        repeat(2) {
            val challenge = challenge(SIGN_UP, body.email)
            // A null solution throws outside the try, so it is never retried.
            val proof = WorkSolver.solve(challenge)
                ?: throw ServerException(CANNOT_CHECK, 0)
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
                if (failure.next != NEXT_PROOF) throw failure
                refused = failure
            }
        }
        throw refused ?: ServerException(CANNOT_CHECK, 0)
    }

    /**
     * Fetch a fresh work challenge for [purpose] and [email].
     * A non-success response throws [ServerException].
     */
    suspend fun challenge(purpose: String, email: String): WorkChallenge {
        val resp = http.post(serverUrl("api/auth/" + "challenge")) {
            contentType(ContentType.Application.Json)
            setBody(ChallengeBody(purpose, email))
        }
        // Checked before any decoding, so an error body is never parsed as a WorkChallenge; the
        // HTTP status code is passed on in ServerException.
        if (!resp.status.isSuccess()) {
            // The error body is optional; fall back to a generic message and no next step.
            val failure = runCatching { resp.body<OnboardingStatus>() }.getOrNull()
            // A blank server message counts as absent, the same as an unparsable body.
            throw ServerException(
                failure?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
                resp.status.value,
                failure?.next ?: "NONE",
            )
        }
        return resp.body<WorkChallenge>()
    }

    /** The countries users can sign up from. */
    suspend fun signUpCountries(): List<SignUpCountry> {
        val res = http.request(serverUrl("api/auth/signup/countries")) {
            method = HttpMethod.Get
        }
        // Any 2xx status decodes as the country list.
        if (res.status.isSuccess()) return res.body()
        // On failure the server's error body supplies the message and the next step.
        val err = runCatching { res.body<OnboardingStatus>() }.getOrNull()
        // An unreadable error body or blank message falls back to the generic text and "NONE"; the
        // HTTP status is always passed on.
        throw ServerException(
            err?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            res.status.value,
            err?.next ?: "NONE",
        )
    }

    /** Sends another sign-up verification code to [email]. */
    suspend fun resendCode(email: String): OnboardingStatus =
        post("otp/resend", EmailBody(email))

    /**
     * Checks the code emailed after sign-up. A `WAIT` next step means the account is still being
     * set up; any non-success status throws a [ServerException].
     */
    suspend fun verifyEmail(email: String, code: String): OnboardingStatus =
        post("signup/verify", VerifyBody(email, code))

    /**
     * Password recovery. A non-success response throws a [ServerException] carrying the server's
     * message, the status code and the `next` step ("NONE" when absent).
     */
    suspend fun forgotPassword(email: String): OnboardingStatus {
        val response = http.post(serverUrl("api/auth/password/forgot")) {
            contentType(ContentType.Application.Json)
            setBody(EmailBody(email))
        }
        // On success the body must parse as OnboardingStatus; a parse error here propagates to the
        // caller.
        if (response.status.isSuccess()) return response.body<OnboardingStatus>()
        // A failed parse here, such as an empty or non-JSON error body, is swallowed so the caller
        // still gets a ServerException, with the generic message and "NONE" as the step.
        val parsed = try { response.body<OnboardingStatus>() } catch (t: Throwable) { null }
        val msg = parsed?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again."
        throw ServerException(msg, response.status.value, parsed?.next ?: "NONE")
    }

    suspend fun resetPassword(email: String, code: String, newPassword: String): OnboardingStatus {
        val resp = http.post(serverUrl("api/auth/password/reset")) {
            contentType(ContentType.Application.Json); setBody(ResetBody(email, code, newPassword))
        }
        // On a 2xx reply, the body is decoded as OnboardingStatus, inferred from the return type.
        if (resp.status.isSuccess()) return resp.body()
        // A failed reply may still carry an OnboardingStatus with a message and the next step.
        val err = runCatching { resp.body<OnboardingStatus>() }.getOrNull()
        // A blank or missing message falls back to generic text, and next becomes "NONE" when the
        // error body can't be parsed.
        throw ServerException(err?.message?.ifBlank { null } ?: "Something went wrong. Try again.",
            resp.status.value, err?.next ?: "NONE")
    }

    /** Accepts an invite, setting the new password and the accepted terms version. */
    suspend fun acceptInvite(
        email: String,
        code: String,
        newPassword: String,
        termsVersion: String,
    ): OnboardingStatus {
        val response = http.post(serverUrl("api/auth/invite/accept")) {
            // The JSON content type selects how AcceptInviteBody is serialized.
            contentType(ContentType.Application.Json)
            setBody(AcceptInviteBody(email, code, newPassword, termsVersion))
        }
        // Only a 2xx status is decoded as the result.
        if (response.status.isSuccess()) return response.body()
        // An error response may still carry an OnboardingStatus body with a message.
        val body = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // A blank or unreadable message falls back to a generic one, and a missing next step
        // becomes "NONE", so callers always get text, the HTTP status code and a next value.
        throw ServerException(
            body?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            response.status.value,
            body?.next ?: "NONE",
        )
    }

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

    /** Start the Authenticator enrollment challenge. */
    suspend fun startAuthenticator(): AuthenticatorStart =
        post("authenticator/start")

    /** Confirms an authenticator code with the server. */
    suspend fun confirmAuthenticator(code: String): OnboardingStatus =
        post("authenticator/confirm", CodeBody(code))

    /**
     * Removes the authenticator from the account. A successful response is decoded as an
     * [OnboardingStatus]; otherwise the error body's `message` and `next` (when it can be
     * decoded) are surfaced as a [ServerException].
     */
    suspend fun removeAuthenticator(): OnboardingStatus {
        val path = "authenticator/remove"
        val response = http.post(serverUrl("api/auth/" + path))
        if (response.status.isSuccess()) {
            return response.body()
        }
        // Error bodies reuse the OnboardingStatus shape; an undecodable body yields null, so the
        // defaults below apply instead of a decoding error hiding the HTTP status.
        val failure = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // A blank or absent message gets generic text; an absent next becomes "NONE".
        throw ServerException(
            failure?.message?.takeIf { !it.isBlank() } ?: "Something went wrong. Try again.",
            response.status.value,
            failure?.next ?: "NONE",
        )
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

    // On a non-success status the error body is read as an OnboardingStatus to build the ServerException.
    suspend fun confirmEmail(account: String, code: String): OnboardingStatus {
        val res = http.post(serverUrl("api/auth/email/confirm")) {
            contentType(ContentType.Application.Json)
            setBody(ConfirmEmailBody(account, code))
        }
        if (res.status.isSuccess()) return res.body()
        // An unparseable error body yields null instead of throwing, so the exception falls back
        // to the generic message and next "NONE"; a blank message also uses the generic text.
        val body = runCatching { res.body<OnboardingStatus>() }.getOrNull()
        throw ServerException(
            body?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
            res.status.value,
            body?.next ?: "NONE",
        )
    }

    // --- shared -----------------------------------------------------------------

    private suspend inline fun <reified T> post(path: String): T {
        val resp = http.post(serverUrl("api/auth/$path"))
        if (!resp.status.isSuccess()) {
            // The error body may not be an OnboardingStatus, so a failed parse yields null instead
            // of hiding the HTTP error; a blank or missing message becomes the generic text, and a
            // missing next step becomes "NONE".
            val status = runCatching { resp.body<OnboardingStatus>() }.getOrNull()
            throw ServerException(
                status?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
                resp.status.value,
                status?.next ?: "NONE",
            )
        }
        // Only successful replies are decoded as T.
        return resp.body()
    }

    private suspend inline fun <reified B : Any, reified T : Any> post(path: String, body: B): T {
        val resp = http.post(serverUrl("api/auth/$path")) {
            // The JSON content type tells the client how to serialize the body passed to setBody.
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        if (!resp.status.isSuccess()) {
            val status = runCatching { resp.body<OnboardingStatus>() }.getOrNull()
            throw ServerException(
                status?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
                resp.status.value,
                status?.next ?: "NONE",
            )
        }
        return resp.body()
    }

    /**
     * The caller's block sets the method and anything else, since the URL only has the path.
     */
    private suspend inline fun <reified T> call(path: String, configure: HttpRequestBuilder.() -> Unit): T {
        val resp = http.request(serverUrl("api/auth/$path")) { configure() }
        if (!resp.status.isSuccess()) {
            val status = runCatching { resp.body<OnboardingStatus>() }.getOrNull()
            throw ServerException(
                status?.message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again.",
                resp.status.value,
                status?.next ?: "NONE",
            )
        }
        return resp.body()
    }

    private companion object {
        const val SIGN_UP = "signup"
        const val NEXT_PROOF = "PROOF"
        const val CANNOT_CHECK = "We could not check this sign-up. Please try again."
    }
}
