package com.dratetor.gen2.ui.messages

import kotlinx.serialization.Serializable

// ── Types ──────────────────────────────────────────────────────────────

/** A person you can start a direct conversation with (a `messageContacts` row). */
@Serializable
data class MessageContact(
    val pid: String,
    val name: String,
    val username: String = "",
    val tenants: List<String> = emptyList(),
)
