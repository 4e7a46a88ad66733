package com.dratetor.gen2.ui.crud

/**
 * The observable whole of a form's state.
 *
 * [values] holds the fields' text, [picked] the picked selections, [problems] the failures per field,
 * and [busy] the whole form's one disable flag.
 */
data class FormUiState(
    val values: Map<String, String> = emptyMap(),
    val picked: Map<String, Picked> = emptyMap(),
    val problems: Map<String, String> = emptyMap(),
    val busy: Boolean = false,
    val message: String? = null,
    val confirmingDiscard: Boolean = false,
    val confirmingSave: Boolean = false,
)
