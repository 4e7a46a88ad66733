/*
 * Serializable data holder with no defaults, so decoding needs every field; number is a Long.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable
data class WorkProof(
    val salt: String,
    val number: Long,
    val challenge: String,
    val signature: String
)
