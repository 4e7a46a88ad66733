/*
 * Groups an account's sign-in security details into one serializable value; every field has a
 * default, so input missing keys still decodes.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable
data class SignInSecurity(
    val username: String = "",
    val email: String = "",
    val required: Boolean = false,
    val reasons: List<TwoFactorReason> = emptyList(),
    val authenticator: Boolean = false,
    val authenticatorsAvailable: Boolean = false,
    val confirmedUntil: String? = null,
)
