/*
 * Serializable sign-up payload with the credentials, optional names, tenant name and code, country
 * codes and terms version.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/**
 * The proof field defaults to null, so it may be left out.
 */
@Serializable
data class SignUpBody(
    val email: String,
    val password: String,
    val firstName: String?,
    val lastName: String?,
    val tenantName: String,
    val tenantCode: String,
    val countryCodes: List<String>,
    val termsVersion: String,
    val timeZone: String?,
    val proof: WorkProof? = null
)
