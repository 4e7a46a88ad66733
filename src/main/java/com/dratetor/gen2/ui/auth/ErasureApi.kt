package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Requests for the tenant erasure flow under `api/erasure/`. `status` reads the pending
 * erasure status; `sendCode` asks the server to send a code again; `erase` posts the
 * confirmation codes. A non-success answer is surfaced as [ServerException], carrying the
 * server's message and `next` step when the error body can be read.
 */
class ErasureApi(private val http: HttpClient) {

    /** The pending erasure status for [tenantPid]. */
    suspend fun status(tenantPid: String): ErasureStatus =
        call(tenantPid) { method = HttpMethod.Get }

    /** Asks the server to send the code for [tenantPid] again. */
    suspend fun sendCode(tenantPid: String): OnboardingStatus =
        call("$tenantPid/code") { method = HttpMethod.Post }

    /**
     * Confirms the deletion with [tenantCode] and [code]; [byApp] names the channel the
     * client chose ("app" or "email").
     */
    suspend fun erase(tenantPid: String, tenantCode: String, code: String, byApp: Boolean): OnboardingStatus =
        call(tenantPid) {
            method = HttpMethod.Post
            // Declaring JSON lets the client's serializer encode EraseBody.
            contentType(ContentType.Application.Json)
            // The channel goes over the wire as the string "app" or "email", never as the Boolean.
            setBody(EraseBody(tenantCode, code, if (byApp) "app" else "email"))
        }

    /**
     * Inline and reified so that body() learns T at runtime; each caller's declared return type
     * picks what a successful answer is decoded into.
     */
    private suspend inline fun <reified T> call(path: String, configure: HttpRequestBuilder.() -> Unit): T {
        val response = http.request(serverUrl("api/erasure/$path")) { configure() }
        // Only 2xx answers are decoded as T.
        if (response.status.isSuccess()) return response.body()
        // The error body is optional; a blank or missing message falls back to a generic one.
        val body = runCatching { response.body<OnboardingStatus>() }.getOrNull()
        // The HTTP status code is kept; an unreadable body yields next "NONE".
        throw ServerException(
            body?.message?.takeUnless { it.isBlank() } ?: "Something went wrong. Try again.",
            response.status.value,
            body?.next ?: "NONE",
        )
    }
}
