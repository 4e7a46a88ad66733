/*
 * Holds a purpose and an email, which kotlinx.serialization turns into a two-field object.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable data class ChallengeBody(val purpose: String, val email: String)
