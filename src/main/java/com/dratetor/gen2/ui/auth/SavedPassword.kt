/*
 * Pairs an email with its password as one serializable value.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable data class SavedPassword(val email: String, val password: String)
