/*
 * Holds an email, a code and a new password as one serializable value.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable data class ResetBody(val email: String, val code: String, val newPassword: String)
