/*
 * Holds one serializable message with a required pid and author; the other fields are optional.
 */
package com.dratetor.gen2.ui.messages

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx serialization fills any missing optional field with its default.
 */
@Serializable
data class ConversationMessage(
    val pid: String,
    val from: MessageAuthor,
    val body: String = "",
    val sentAt: String = "",
    val screen: String? = null,
    val error: String? = null,
    // Optional attached file.
    val file: MessageFile? = null,
)
