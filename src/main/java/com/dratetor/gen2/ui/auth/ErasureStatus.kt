/*
 * Serializable status record for a tenant, decoded with kotlinx.serialization, with permission,
 * reason and flag fields.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when keys are absent.
 */
@Serializable
data class ErasureStatus(
    val tenantCode: String = "",
    val tenantName: String? = null,
    val founder: Boolean = false,
    val allowed: Boolean = false,
    val reason: String? = null,
    val beneath: List<String> = emptyList(),
    val authenticator: Boolean = false,
    val email: String? = null,
)
