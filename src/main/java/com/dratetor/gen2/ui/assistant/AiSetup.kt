package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.Serializable

/**
 * The stored AI provider configuration for the Assistant screen, as exchanged with the server.
 */
@Serializable
data class AiSetup(
    val provider: String = "",
    val model: String? = null,
    val baseUrl: String? = null,
    val protocol: String? = null,
    val hasKey: Boolean = false,
    val keyHint: String? = null,
    val isDefault: Boolean = false,
)
