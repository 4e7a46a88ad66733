package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/**
 * Request body for confirming an email address with a code.
 */
@Serializable data class ConfirmEmailBody(val account: String, val code: String)
