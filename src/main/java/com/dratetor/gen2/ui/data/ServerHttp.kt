package com.dratetor.gen2.ui.data

import com.dratetor.gen2.ui.csrfToken
import com.dratetor.gen2.ui.lock.SessionClock
import com.dratetor.gen2.ui.platform.appVersion
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import kotlinx.serialization.json.Json

val ServerJson = Json {
    // Fields the server adds that the models lack are skipped when decoding rather than failing.
    ignoreUnknownKeys = true
    // Null properties are left out when encoding, and missing keys decode as null.
    explicitNulls = false
}

/** Header carrying the app version on every request. */
const val CLIENT_VERSION_HEADER = "X-RPM-Client-Version"

/**
 * The one HTTP client for the server: the platform session store (see [platformSession]), request activity tracking,
 * JSON, and the session plugin, which attaches the CSRF and client version headers on every request and signals the
 * app when the server ends the session, locks it or requires an update.
 */
fun createHttpClient(signals: SessionSignals, activity: RequestActivity): HttpClient = HttpClient {
    // Read failures as responses instead of exceptions.
    expectSuccess = false

    platformSession()
    install(requestActivityPlugin(activity))

    install(ContentNegotiation) { json(ServerJson) }

    // Translate transport failures into a plain message; HTTP status stays with the caller.
    HttpResponseValidator {
        // Only IOException becomes a ServerException with status 0; other causes propagate
        // unchanged.
        handleResponseExceptionWithRequest { cause, _ ->
            if (cause is IOException) {
                throw ServerException("The server could not be reached. Check the connection and try again.", 0)
            }
        }
    }

    install(createClientPlugin("Session") {
        onRequest { request, _ ->
            csrfToken()?.let { request.headers.append("X-XSRF-TOKEN", it) }
            appVersion()?.let { request.headers.append(CLIENT_VERSION_HEADER, it) }
        }
        onResponse { response ->
            SessionClock.touched()
            // Other statuses raise no signal; the caller still receives the response.
            when (response.status.value) {
                401 -> signals.emit(SessionSignal.ENDED)
                423 -> signals.emit(SessionSignal.LOCKED)
                426 -> signals.emit(SessionSignal.UPDATE_REQUIRED)
            }
        }
    })
}
