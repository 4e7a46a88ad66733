package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/** Saved email + password for “keep me signed in”. */
@Serializable
data class KeptSignIn(
    val email: String,
    val password: String,
    val tenant: String? = null,
)
