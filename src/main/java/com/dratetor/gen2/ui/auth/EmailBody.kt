package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/** Request body of the form `{"email": …}`. */
@Serializable
data class EmailBody(val email: String)
