/*
 * Pairs a name with a scoped flag; data-class equality compares both fields.
 */
package com.dratetor.gen2.ui.composite.lines

data class LineHop(val name: String, val scoped: Boolean)
