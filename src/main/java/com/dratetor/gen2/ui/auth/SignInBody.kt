package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/**
 * Request body of a password sign-in. A null [tenantCode] is left out of the JSON, so the server
 * answers with the tenants to choose from.
 */
@Serializable
data class SignInBody(val email: String, val password: String, val tenantCode: String?)
