package com.dratetor.gen2.ui.menu

/**
 * A navigation entry: the screen name and kind, its menu label, checkpoint,
 * menu group and an optional keyboard shortcut.
 */
data class MenuScreen(
    val name: String,
    val kind: ScreenKind,
    val menuLabel: String,
    val checkpoint: String,
    val group: String,
    val shortcut: Int? = null,
)
