package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/**
 * Encodes as a single "password" property.
 */
@Serializable
data class PasswordBody(
    val password: String,
)
