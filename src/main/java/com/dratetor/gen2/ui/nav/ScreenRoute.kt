/*
 * Serializable route identified only by a single name string.
 */
package com.dratetor.gen2.ui.nav

import kotlinx.serialization.Serializable

@Serializable
data class ScreenRoute(val name: String)
