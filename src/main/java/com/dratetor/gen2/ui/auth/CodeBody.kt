/*
 * Wraps one code string, which kotlinx.serialization turns into an object with a single "code"
 * field.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable data class CodeBody(val code: String)
