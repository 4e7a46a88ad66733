/*
 * Fetches the legal documents JSON from the server once and keeps the parsed LegalSet for later
 * calls.
 */
package com.dratetor.gen2.ui.legal

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LegalLibrary(private val http: HttpClient) {
    private val lock = Mutex()
    private var loaded: LegalSet? = null

    /**
     * The mutex makes concurrent first calls wait for one request. loaded is set only after a
     * successful parse, so a failure leaves it null and the next call tries again.
     */
    suspend fun load(): LegalSet = lock.withLock {
        loaded ?: HttpStatement(
            HttpRequestBuilder().apply {
                url(serverUrl("legal/documents.json"))
                method = HttpMethod.Get
            },
            http,
        ).execute().let { response ->
            if(!response.status.isSuccess()) throw ServerException(UNAVAILABLE, response.status.value)
            parseLegalSet(response.bodyAsText()).also { loaded = it }
        }
    }

    companion object {
        const val UNAVAILABLE = "The Legal pages could not be loaded. Reload the page to try again."
    }
}
