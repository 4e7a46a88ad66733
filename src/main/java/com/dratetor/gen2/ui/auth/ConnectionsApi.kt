package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * The acting PID's connections, their app names and their revocation.
 */
class ConnectionsApi(private val http: HttpClient) {
    /** Every connection for the acting PID; empty when the server sends none. */
    suspend fun mine(): List<Connection> = call<List<Connection>?>(
        method = HttpMethod.Get,
        path = "api/connections",
    ) ?: emptyList()

    /** Disconnect one connection. 404 means it already ended. */
    suspend fun disconnect(pid: String) { call<Unit>(HttpMethod.Delete, "api/connections/$pid") }

    /**
     * Resolve [pids] to application names in one bulk call.
     * Best-effort: an empty map on any failure other than cancellation.
     */
    suspend fun apps(pids: List<String>): Map<String, String> = try {
        // Ids are comma-joined, e.g. ["a","b"] sends "pids=a,b"; an empty list sends "pids=" with
        // no value.
        call<Map<String, String>?>(
            HttpMethod.Get,
            "api/connections/apps?pids=" + pids.joinToString(","),
        ) ?: emptyMap()
    } catch (e: CancellationException) {
        // Cancellation must escape here; otherwise the catch-all below would turn a cancelled
        // coroutine into an empty map and let the caller carry on.
        throw e
    } catch (_: Exception) {
        emptyMap()
    }

    /**
     * Every connection across the publisher's companies. A 403 returns null instead of
     * throwing; any other failure is rethrown.
     */
    suspend fun members(): List<Connection>? = try {
        call<List<Connection>?>(HttpMethod.Get, "api/connections/members") ?: emptyList()
    } catch (e: ServerException) {
        // Only 403 maps to null, so callers can tell "not allowed" apart from an empty list; 404
        // and others still throw.
        if (e.status == 403) null else throw e
    }

    /** Revoke a connection through its company. */
    suspend fun disconnectCompany(pid: String) {
        call<Unit>(HttpMethod.Delete, "api/connections/$pid/company")
    }

    /** Runs the request; a non-success status throws a ServerException, 404 reading as
     * "that connection has already ended". Returns null for 204 or a Unit result. */
    private suspend inline fun <reified T> call(method: HttpMethod, path: String): T? {
        val response = http.prepareRequest { url(serverUrl(path)); this.method = method }.execute()
        if (!response.status.isSuccess()) {
            throw ServerException(
                if (response.status.value == 404) "That connection has already ended."
                else if (method == HttpMethod.Delete) "Disconnecting failed. Try again."
                else "Connected apps could not be read. Try again.",
                response.status.value,
            )
        }
        // A Unit result never reaches body(), so a delete's response is never deserialized; 204
        // also yields null.
        return if (response.status.value == 204 || T::class == Unit::class) null else response.body()
    }
}
