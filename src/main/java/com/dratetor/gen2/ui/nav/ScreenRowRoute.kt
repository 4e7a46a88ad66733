/*
 * Serializable route with a name plus optional pid, from and fromId (null by default) and a saved
 * flag (false by default).
 */
package com.dratetor.gen2.ui.nav

import kotlinx.serialization.Serializable

@Serializable
data class ScreenRowRoute(
    val name: String,
    val pid: String? = null,
    val saved: Boolean = false,
    val from: String? = null,
    val fromId: String? = null,
)
