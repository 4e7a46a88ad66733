package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.Serializable

@Serializable private data class TokenAnswer(
    val token: String = "",
    val expiresIn: Long = 0,
    val access: String = "READ",
    val url: String = "mcp/assistant",
)
