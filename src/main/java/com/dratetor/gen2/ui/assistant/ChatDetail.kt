/*
 * A serializable chat record; every field has a default, so input that lacks a field still
 * decodes.
 */
package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.Serializable

@Serializable
data class ChatDetail(
    val pid: String = "", val title: String = "",
    val provider: String? = null, val model: String? = null,
    val messages: List<StoredMessage> = emptyList(),
)
