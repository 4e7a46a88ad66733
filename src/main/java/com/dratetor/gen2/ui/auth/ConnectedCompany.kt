package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

/** A Company, by code and name. */
@Serializable
data class ConnectedCompany(
    val code: String = "",
    val name: String = "",
)
