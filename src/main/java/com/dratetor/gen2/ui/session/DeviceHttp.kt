package com.dratetor.gen2.ui.session

import io.ktor.client.HttpClient
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.ContentDisposition
import io.ktor.http.HttpHeaders
import io.ktor.http.Url
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Fetches what a device serves over HTTP. The client is made lazily on first use, does not throw on non-success
 * statuses, and keeps its cookies in [SessionJar].
 */
object DeviceHttp {
    private val client: HttpClient by lazy {
        HttpClient {
            // Non-2xx statuses come back as responses instead of exceptions, so fetch checks the
            // status itself and answers counts any status as reached.
            expectSuccess = false
            install(HttpCookies) { storage = SessionJar }
        }
    }

    /** Scope for device requests: a supervisor job on the default dispatcher. */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** `null` on any non-OK answer or on any failure. */
    suspend fun fetch(url: String): Fetched? = try {
        val response = client.get(url)
        // The name prefers a non-blank Content-Disposition filename, then the last URL path
        // segment, then "download"; type keeps only the media type, so "text/html; charset=utf-8"
        // becomes "text/html".
        if (!response.status.isSuccess()) null else Fetched(
            name = response.headers[HttpHeaders.ContentDisposition]
                ?.let { runCatching { ContentDisposition.parse(it).parameter("filename") }.getOrNull() }
                ?.takeIf(String::isNotBlank)
                ?: Url(url).segments.lastOrNull()?.takeIf(String::isNotBlank)
                ?: "download",
            type = response.headers[HttpHeaders.ContentType].orEmpty().substringBefore(';'),
            bytes = response.bodyAsBytes(),
        )
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) { null }

    /** Whether a GET to [url] completes at all, whatever the status. */
    suspend fun answers(url: String): Boolean = try {
        client.get(url); true
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) { false }
}
