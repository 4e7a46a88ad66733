/*
 * Reads an assistant turn's HTTP response as a server-sent event stream and turns each block that
 * ends in a blank line into a TurnEvent for onEvent. Three boolean refs are shared with the
 * caller. retried says a retry already happened, lapsed is set to ask for a session refresh and
 * one retry, and heard records that a non-error event was delivered. Any other failing status
 * throws ServerException.
 */
package com.dratetor.gen2.ui.assistant

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.data.ServerJson
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readLine
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun AssistantApi.handleTurnResponse(
    response: HttpResponse,
    retried: Ref.BooleanRef,
    lapsed: Ref.BooleanRef,
    heard: Ref.BooleanRef,
    onEvent: (TurnEvent) -> Unit,
) {
    if (!response.status.isSuccess()) {
        // A first 401 marks the session as lapsed so the caller can refresh and retry once.
        if (response.status.value == 401 && !retried.element) {
            lapsed.element = true
            return
        }
        throw ServerException(refusal(response) ?: "The assistant could not answer (${response.status.value}).", response.status.value)
    }
    val channel: ByteReadChannel = response.bodyAsChannel()
    var name: String? = null
    val data = StringBuilder()
    while (true) {
        // A null from readLine ends the stream, and a last block with no blank line after it is
        // never dispatched.
        val line = channel.readLine() ?: break
        when {
            line.isEmpty() -> {
                if (data.isNotEmpty()) {
                    // Data that fails to parse, or is not an object, becomes an empty object so
                    // the stream carries on.
                    val payload =
                        runCatching { ServerJson.parseToJsonElement(data.toString()).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
                    val event = TurnEvent(name ?: "message", payload)
                    // A `token` error before any other event was heard lets the caller refresh and retry once.
                    if (event.name == "error" && event.data["code"]?.jsonPrimitive?.content == "token") {
                        if (!heard.element && !retried.element) {
                            lapsed.element = true
                            return
                        }
                    }
                    // Error events do not count as heard, so a token error that follows only
                    // earlier errors can still trigger the retry.
                    if (event.name != "error") heard.element = true
                    onEvent(event)
                }
                name = null
                data.setLength(0)
            }
            line.startsWith("event:") -> name = line.substring(6).trim()
            line.startsWith("data:") -> {
                // Several data lines are joined with newlines, so "data: a" then "data:b" gives
                // "a\nb".
                if (data.isNotEmpty()) data.append('\n')
                data.append(line.substring(5).removePrefix(" "))
            }
            // Other lines (SSE comments, `id:`, `retry:`) are ignored.
        }
    }
}
