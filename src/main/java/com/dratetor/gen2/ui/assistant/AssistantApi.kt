package com.dratetor.gen2.ui.assistant

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.data.ServerJson
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.request.prepareRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import kotlin.jvm.internal.Ref
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable private data class Refusal(val message: String? = null)

@Serializable private data class TokenAnswer(
    val token: String = "",
    val expiresIn: Long = 0,
    val access: String = "READ",
    val url: String = "mcp/assistant",
)

/**
 * A payload without a chats field decodes to an empty list.
 */
@Serializable
private data class ChatList(
    val chats: List<ChatSummary> = emptyList(),
)

/** The access level the assistant works with, as the server answers it. */
@Serializable private data class AccessAnswer(val access: String = "READ")

/** The models a provider lists. */
@Serializable private data class ModelList(val models: List<String> = emptyList())

/**
 * The assistant's requests, under `api/assistant/` beside the app's other `api/` calls, on the
 * app's one HTTP client (session cookie, CSRF header). A turn streams server-sent events; the
 * short-lived token the assistant reaches the app with (`mcp/assistant`) is fetched when the
 * server says it has lapsed, and the turn is tried once more.
 */
class AssistantApi(private val http: HttpClient) {

    /** The token handed to the assistant for this session, once one was fetched. */
    private var token: TokenAnswer? = null

    /** Providers, setups, whether keys are kept, and the access level. */
    suspend fun settings(): AssistantSettings = call("settings") { method = HttpMethod.Get }

    /** The signed-in person's chats, newest first as the server orders them. */
    suspend fun chats(): List<ChatSummary> = call<ChatList>("chats") { method = HttpMethod.Get }.chats

    /** One chat with its stored messages. */
    suspend fun chat(pid: String): ChatDetail = call("chats/${pid.encodeURLPathPart()}") { method = HttpMethod.Get }

    /**
     * Asks the assistant [message] in [chat] (null starts a new one) and hands every streamed
     * event to [onEvent] as it arrives. A lapsed session or token is refreshed and the turn sent
     * once more; a second lapse is reported as the server's refusal.
     */
    suspend fun turn(chat: String?, provider: String?, model: String?, message: String, onEvent: (TurnEvent) -> Unit) {
        val retried = Ref.BooleanRef()
        while (true) {
            val lapsed = Ref.BooleanRef()
            val heard = Ref.BooleanRef()
            val sent = token?.token
            http.prepareRequest(serverUrl("api/assistant/turn")) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                accept(ContentType.Text.EventStream)
                setBody(
                    buildJsonObject {
                        chat?.let { put("chat", it) }
                        provider?.let { put("provider", it) }
                        model?.let { put("model", it) }
                        put("message", message)
                        sent?.let { put("token", it) }
                    },
                )
            }.execute { response -> handleTurnResponse(response, retried, lapsed, heard, onEvent) }
            if (!lapsed.element) return
            if (retried.element) throw ServerException("The assistant's access has lapsed. Sign in again.", 401)
            retried.element = true
            token = refreshToken()
        }
    }

    /** A fresh token for the assistant to reach the app with. */
    private suspend fun refreshToken(): TokenAnswer = call("token") { method = HttpMethod.Post }

    /** Confirms or refuses a previewed change; the answer is the note to show in the chat. */
    suspend fun answerPreview(chatPid: String, previewId: String, confirm: Boolean): JsonElement =
        call("chats/${chatPid.encodeURLPathPart()}/previews/${previewId.encodeURLPathPart()}") {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("confirm", confirm) })
        }

    /** Names a chat. */
    suspend fun rename(pid: String, title: String) {
        call<Unit>("chats/${pid.encodeURLPathPart()}") {
            method = HttpMethod.Patch
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("title", title.trim()) })
        }
    }

    /** Deletes a chat. */
    suspend fun delete(pid: String) {
        call<Unit>("chats/${pid.encodeURLPathPart()}") { method = HttpMethod.Delete }
    }

    /**
     * Saves one provider's setup: a [key] replaces the kept one, [clearKey] drops it. Answers the
     * settings as they now stand.
     */
    suspend fun saveSetup(
        provider: String?,
        model: String?,
        baseUrl: String?,
        protocol: String?,
        key: String?,
        clearKey: Boolean,
        isDefault: Boolean,
    ): AssistantSettings = call("setups") {
        method = HttpMethod.Post
        contentType(ContentType.Application.Json)
        setBody(
            buildJsonObject {
                provider?.let { put("provider", it) }
                model?.let { put("model", it) }
                baseUrl?.let { put("baseUrl", it) }
                protocol?.let { put("protocol", it) }
                key?.let { put("key", it) }
                put("clearKey", clearKey)
                put("isDefault", isDefault)
            },
        )
    }

    /** Removes a provider's setup. Answers the settings as they now stand. */
    suspend fun deleteSetup(provider: String?): AssistantSettings = call("setups") {
        method = HttpMethod.Delete
        provider?.let { parameter("provider", it) }
    }

    /** The models [provider] lists, for its kept key. */
    suspend fun models(provider: String?): List<String> = call<ModelList>("models") {
        method = HttpMethod.Get
        provider?.let { parameter("provider", it) }
    }.models

    /** Sets what the assistant may do: "READ" or "WRITE". */
    suspend fun setAccess(access: String) {
        call<Unit>("access") {
            method = HttpMethod.Put
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("access", access) })
        }
    }

    /** What the assistant may do now. */
    suspend fun getAccess(): String = call<AccessAnswer>("access") { method = HttpMethod.Get }.access

    /** The server's reason for refusing, when its body carries one. */
    internal suspend fun refusal(response: HttpResponse): String? =
        runCatching { ServerJson.decodeFromString<Refusal>(response.bodyAsText()).message }.getOrNull()?.takeUnless { it.isBlank() }

    /** One request under `api/assistant/`; a refusal becomes a [ServerException] with its message. */
    private suspend inline fun <reified T> call(path: String, configure: HttpRequestBuilder.() -> Unit): T {
        val response = http.request(serverUrl("api/assistant/$path")) { configure() }
        if (response.status.isSuccess()) return response.body()
        throw ServerException(refusal(response) ?: "The assistant could not answer (${response.status.value}).", response.status.value)
    }
}
