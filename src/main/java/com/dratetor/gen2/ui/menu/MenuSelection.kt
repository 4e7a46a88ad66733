/*
 * Holds an optional screen, entity and entry name, each null unless given.
 */
package com.dratetor.gen2.ui.menu

data class MenuSelection(
    val screen: String? = null,
    val entity: String? = null,
    val entry: String? = null,
)
