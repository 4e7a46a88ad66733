/*
 * Serializable country entry pairing a code with its name.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable
data class SignUpCountry(
    val code: String,
    val name: String
)
