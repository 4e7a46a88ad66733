/*
 * Serializable conversation participant; defaults let payloads missing any field still decode.
 */
package com.dratetor.gen2.ui.messages

import kotlinx.serialization.Serializable

@Serializable
data class MessageAuthor(
    val pid: String? = null,
    val name: String = "",
    val platformTeam: Boolean = false,
    val me: Boolean = false,
)
