/*
 * Serializable reason record; source must be present when decoding, while name may be omitted and
 * falls back to its default.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable
data class TwoFactorReason(
    val source: String,
    val name: String = "",
)
