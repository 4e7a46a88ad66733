/*
 * Holds one session's state as an immutable value that kotlinx.serialization can encode, with
 * defaults describing an unauthenticated session.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so Session() is a logged-out state and decoding accepts input
 * missing any field; use copy to change values.
 */
@Serializable
data class Session(
    val authenticated: Boolean = false,
    val username: String? = null,
    val email: String? = null,
    val pid: String? = null,
    val displayName: String? = null,
    val tenantCode: String? = null,
    val tenantName: String? = null,
    val tenantCodes: List<String> = emptyList(),
    val checkpoints: List<String> = emptyList(),
    val master: Boolean = false,
    val theme: Int? = null,
    val expertMode: Boolean = false,
    val timeZone: String? = null,
    val locked: Boolean = false,
)
