/*
 * Plain data for a menu group; tab stays null unless it is given.
 */
package com.dratetor.gen2.ui.menu

data class MenuGroup(
    val name: String,
    val label: String,
    val tab: String? = null,
)
