/*
 * Immutable state for one row: the loaded JSON row, an optional form, the tab index, and the load,
 * busy and confirm flags with messages, all defaulted.
 */
package com.dratetor.gen2.ui.crud

import kotlinx.serialization.json.JsonObject

data class RowUiState(
    val loading: Boolean = false,
    val row: JsonObject? = null,
    val form: FormController? = null,
    val tab: Int = 0,
    val busy: Boolean = false,
    val message: String? = null,
    val confirmingDelete: Boolean = false,
    val done: Boolean = false,
    val notice: String? = null,
) {
    /**
     * True exactly when a form is set, so clearing form ends editing.
     */
    val editing: Boolean get() = form != null
}
