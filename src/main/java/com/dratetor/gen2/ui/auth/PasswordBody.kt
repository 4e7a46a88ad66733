package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/**
 * Encodes as a single "password" property and is visible only inside this file.
 */
@Serializable
private data class PasswordBody(
    val password: String,
)
