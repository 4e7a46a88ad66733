/*
 * Serializable data holder whose fields all default to an empty string or zero, so decoding still
 * succeeds when keys are missing.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable
data class WorkChallenge(
    val algorithm: String = "",
    val challenge: String = "",
    val maxNumber: Int = 0,
    val salt: String = "",
    val signature: String = ""
)
