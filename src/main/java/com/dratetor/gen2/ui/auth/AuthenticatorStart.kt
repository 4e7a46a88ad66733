/*
 * Serializable secret and URI pair; either field may be absent when decoding, taking its default.
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable
data class AuthenticatorStart(val secret: String = "", val uri: String = "")
