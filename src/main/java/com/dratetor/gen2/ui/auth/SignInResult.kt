/*
 * Holds the outcome of a sign-in as one immutable value that kotlinx.serialization can encode and
 * decode.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input missing a key still decodes; `next` then reads "NONE" and
 * lists and maps are empty.
 */
@Serializable
data class SignInResult(
    val authenticated: Boolean = false,
    val message: String? = null,
    val next: String = "NONE",
    val session: Session? = null,
    val tenantCodes: List<String> = emptyList(),
    val tenantNames: Map<String, String> = emptyMap(),
    val methods: List<String> = emptyList(),
    val sentTo: String? = null
)
