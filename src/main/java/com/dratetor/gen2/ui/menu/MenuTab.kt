/*
 * A tab's key name, matched against each group's tab, plus its display label.
 */
package com.dratetor.gen2.ui.menu

data class MenuTab(val name: String, val label: String)
