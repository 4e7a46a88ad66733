/*
 * Serializable route holding an entity string and an optional pid that defaults to null.
 */
package com.dratetor.gen2.ui.nav

import kotlinx.serialization.Serializable

@Serializable
data class RowRoute(
    val entity: String,
    val pid: String? = null,
)
