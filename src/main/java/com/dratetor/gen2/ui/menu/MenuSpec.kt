/*
 * Declares the whole menu; OfferedMenu filters these lists per session while keeping their order.
 */
package com.dratetor.gen2.ui.menu

data class MenuSpec(
    val tabs: List<MenuTab>,
    val groups: List<MenuGroup>,
    val screens: List<MenuScreen>,
)
