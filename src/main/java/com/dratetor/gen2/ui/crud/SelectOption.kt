package com.dratetor.gen2.ui.crud

/** A selectable option: a stored [value] and the [label] shown to the user. */
data class SelectOption(val value: String, val label: String, val heading: String? = null)
