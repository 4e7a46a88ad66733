/*
 * Serializable payload that pairs an email with a code; both fields are required when decoding.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable data class VerifyBody(
    val email: String,
    val code: String,
)
