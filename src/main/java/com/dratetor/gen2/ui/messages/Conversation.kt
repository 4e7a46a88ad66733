package com.dratetor.gen2.ui.messages

import kotlinx.serialization.Serializable

/** A conversation thread with its members and messages. */
@Serializable
data class Conversation(
    val pid: String,
    val kind: ConversationKind,
    val status: ConversationStatus,
    val subject: String? = null,
    val tenant: String = "",
    val startedBy: MessageAuthor = MessageAuthor(),
    val members: List<MessageAuthor> = emptyList(),
    val startedAt: String = "",
    val lastMessageAt: String = "",
    val unread: Int = 0,
    val canReply: Boolean = false,
    val messages: List<ConversationMessage> = emptyList(),
)
