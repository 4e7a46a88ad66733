/*
 * Holds one app connection for kotlinx serialization; every field has a default, so a missing key
 * decodes to an empty string, null, empty list or "READ".
 */
package com.dratetor.gen2.ui.auth

import kotlinx.serialization.Serializable

@Serializable
data class Connection(
    val pid: String = "",
    val app: String = "",
    val access: String = "READ",
    val person: String? = null,
    val personPid: String? = null,
    val companies: List<ConnectedCompany> = emptyList(),
    val connectedAt: String? = null,
    val lastUsedAt: String? = null,
)
