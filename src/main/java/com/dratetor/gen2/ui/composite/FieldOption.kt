package com.dratetor.gen2.ui.composite

/**
 * One choice of a select field: the [value] that is stored and the [label] that is shown.
 */
data class FieldOption(val value: String, val label: String)
