package com.dratetor.gen2.ui.messages

import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.ServerJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * In-app messaging: conversations, contacts and messages, including messages
 * to the platform team, over [GraphQLClient].
 */
class MessagesRepository(private val graphql: GraphQLClient) {

    /** Conversations with [status]; empty when the server returns none. */
    suspend fun inbox(status: ConversationStatus): List<Conversation> {
        val data = graphql.execute(
            MessageDocuments.INBOX,
            buildJsonObject { put("status", status.name) },
        )
        // A missing or null "inbox" field becomes an empty list, but a field of the wrong shape
        // still throws while decoding.
        return decode<List<Conversation>>(data["inbox"]) ?: emptyList()
    }

    /** One conversation by its [pid], or null. */
    suspend fun conversation(pid: String): Conversation? {
        val data = graphql.execute(
            MessageDocuments.THREAD,
            buildJsonObject { put("pid", pid) },
        )
        // Null covers both an absent field and an explicit JSON null; a conversation that fails to
        // decode throws instead.
        return decode(data["conversation"])
    }

    /** Message contacts matched by [search]. */
    suspend fun contacts(search: String): List<MessageContact> {
        val data = graphql.execute(
            MessageDocuments.CONTACTS,
            buildJsonObject { put("search", search) },
        )
        // With no matches or no field at all, callers get an empty list.
        return decode<List<MessageContact>>(data["messageContacts"]) ?: emptyList()
    }

    /** Starts a conversation; returns its `pid`. */
    suspend fun startConversation(to: List<String>, subject: String?, body: String): String {
        val data = graphql.execute(
            MessageDocuments.START_CONVERSATION,
            buildJsonObject {
                // Recipients go out as a JSON string array in the caller's order; an empty list is
                // sent as [].
                putJsonArray("to") { to.forEach { add(JsonPrimitive(it)) } }
                put("subject", subject)
                put("body", body)
            },
        )
        // This throws IllegalStateException when the field is missing, is not an object, or lacks
        // "pid".
        return pidOf(data["startConversation"])
    }

    /** Messages the platform team; returns the new conversation's `pid`. */
    suspend fun messagePlatformTeam(subject: String?, body: String, screen: String?, error: String?): String {
        val data = graphql.execute(
            MessageDocuments.MESSAGE_PLATFORM_TEAM,
            buildJsonObject {
                put("subject", subject)
                put("body", body)
                put("screen", screen)
                put("error", error)
            },
        )
        return pidOf(data["messagePlatformTeam"])
    }

    /** Sends one message to [conversation]. */
    suspend fun send(conversation: String, body: String) {
        // The response data is not read; this returns once execute returns.
        graphql.execute(
            MessageDocuments.SEND_MESSAGE,
            buildJsonObject {
                put("conversation", conversation)
                put("body", body)
            },
        )
    }

    /** Marks [conversation] as read. */
    suspend fun markRead(conversation: String) {
        graphql.execute(
            MessageDocuments.MARK_READ,
            buildJsonObject { put("conversation", conversation) },
        )
    }

    /** Sets the status of [conversation]. */
    suspend fun setStatus(conversation: String, status: ConversationStatus) {
        graphql.execute(
            MessageDocuments.SET_STATUS,
            buildJsonObject {
                put("conversation", conversation)
                put("status", status.name)
            },
        )
    }

    /** One field out of the response — a missing or null field is `null`. */
    private inline fun <reified T> decode(element: JsonElement?): T? =
        if (element == null || element is JsonNull) null
        else ServerJson.decodeFromJsonElement<T>(element)

    /** `pid` out of a created conversation; throws when the server sent none. */
    private fun pidOf(element: JsonElement?): String =
        (element as? JsonObject)?.get("pid")?.jsonPrimitive?.content
            ?: error("The server answered without the conversation.")
}
