package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/** Request body for starting an email change: the new address and the current password. */
@Serializable
data class EmailChangeBody(val email: String, val password: String)
