/*
 * Immutable theme values for a scene: a dark flag plus style settings, each held as a plain
 * string.
 */
package com.dratetor.gen2.ui.sphere

data class SceneTheme(
    val dark: Boolean,
    val background: String,
    val text: String,
    val muted: String,
    val accent: String,
    val accent2: String,
    val font: String,
)
