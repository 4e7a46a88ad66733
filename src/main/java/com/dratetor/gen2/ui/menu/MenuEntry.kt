package com.dratetor.gen2.ui.menu

/**
 * A row listed under a screen's menu item, such as a saved scout: [key] is the row's pid, which
 * the selection compares against, and [label] is what the drawer shows.
 */
data class MenuEntry(val key: String, val label: String)
