/*
 * Holds one set_field copy entry: a column, a field and its Control.
 */
package com.dratetor.gen2.ui.composite.lines

import com.dratetor.gen2.ui.crud.Control

data class FillSet(val column: String, val field: String, val control: Control)
