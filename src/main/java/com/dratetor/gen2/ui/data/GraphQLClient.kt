/*
 * Sends a GraphQL document and its variables as a JSON POST to the server's graphql endpoint and
 * reads the reply as a JSON object. Both methods turn a non-2xx status into a ServerException that
 * carries the status code and the text from statusMessage. execute also throws when the reply's
 * errors array is non-empty, while executePartial returns the joined error text beside whatever
 * data came back. A missing or non-object data field becomes an empty JsonObject.
 */
package com.dratetor.gen2.ui.data

import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Executes GraphQL operations against the server and returns the `data` object.
 *
 * The `quiet` flag marks the request with [quietly].
 */
class GraphQLClient(private val http: HttpClient) {

    /** Run [document] with [variables]; returns the `data` object or throws. */
    suspend fun execute(
        document: String,
        variables: JsonObject = JsonObject(emptyMap()),
        quiet: Boolean = false,
    ): JsonObject {
        val response = http.post(serverUrl("graphql")) {
            // Only execute can apply quietly; executePartial never does.
            if (quiet) quietly()
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("query", document)
                    put("variables", variables)
                },
            )
        }
        if (!response.status.isSuccess()) {
            throw ServerException(statusMessage(response.status.value), response.status.value)
        }
        val body = response.body<JsonObject>()
        // The safe cast treats an errors field that is not an array as no errors.
        val errors = body["errors"] as? JsonArray
        if (!errors.isNullOrEmpty()) {
            // Entries without a string message are dropped, so messages "a" and "b" give "a\nb";
            // if none have text, the fallback sentence is used.
            val message = errors.mapNotNull { it.jsonObject["message"]?.jsonPrimitive?.contentOrNull }
                .joinToString("\n")
                .ifBlank { "The server could not do that." }
            // The code is 200 because these errors came in a successful HTTP reply.
            throw ServerException(message, 200)
        }
        return body["data"] as? JsonObject ?: JsonObject(emptyMap())
    }

    /**
     * Like [execute] but returns GraphQL errors *alongside* the `data` object
     * instead of throwing. Still throws on non-2xx responses.
     */
    suspend fun executePartial(
        document: String,
        variables: JsonObject = JsonObject(emptyMap()),
    ): Pair<JsonObject, String?> {
        val response = http.post(serverUrl("graphql")) {
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("query", document)
                    put("variables", variables)
                },
            )
        }
        if (!response.status.isSuccess()) {
            throw ServerException(statusMessage(response.status.value), response.status.value)
        }
        val body = response.body<JsonObject>()
        val errors = (body["errors"] as? JsonArray)
            ?.mapNotNull { it.jsonObject["message"]?.jsonPrimitive?.contentOrNull }
        val data = body["data"] as? JsonObject ?: JsonObject(emptyMap())
        // An empty errors array, or one with no messages, joins to blank text and becomes null, so
        // a non-null second value always holds text.
        return data to errors?.joinToString("\n")?.takeIf { it.isNotBlank() }
    }

    /**
     * Any unlisted code, such as 500, gives "The server answered 500. Try again."
     */
    private fun statusMessage(status: Int): String = when (status) {
        401 -> "You are signed out. Sign in again."
        403 -> "You are not allowed to do that."
        423 -> "This session is locked."
        else -> "The server answered $status. Try again."
    }
}
