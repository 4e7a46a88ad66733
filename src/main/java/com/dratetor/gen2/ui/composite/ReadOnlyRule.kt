package com.dratetor.gen2.ui.composite

/**
 * A read-only rule keyed on a field and the values for which it applies.
 */
data class ReadOnlyRule(val field: String, val values: List<String>)
