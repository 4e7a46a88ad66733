/*
 * Carries read grantable screens and a problem text; both default to null.
 */
package com.dratetor.gen2.ui.components

data class ScreensRead(val screens: List<GrantableScreen>? = null, val problem: String? = null)
