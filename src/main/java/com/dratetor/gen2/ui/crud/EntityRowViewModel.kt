/*
 * Drives the view/edit screen for one row, keeping all screen state in a single flow that the UI
 * reads through uiState and every action replaces by copy. At construction it either opens an
 * empty form or loads the row by PID, opening a form only when edit mode is asked for. Each form
 * is a FormController on viewModelScope whose save callback returns here to finish the screen or
 * reload the row.
 */
package com.dratetor.gen2.ui.crud

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.data.ServerException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * The view/edit screen for a single row. Loads the row by PID.
 *
 * For brand-new rows the form is open from the start (there is nothing to view yet).
 */
class EntityRowViewModel(
    val spec: EntitySpec,
    key: RowKey,
    private val repository: EntityRepository,
    private val sessions: SessionStore,
) : ViewModel() {

    private val state = MutableStateFlow(RowUiState())
    val uiState: StateFlow<RowUiState> = state.asStateFlow()

    init {
        val pid = key.pid
        if (pid == null) {
            // A brand-new row: nothing to view, so the form is up straight away.
            state.value = RowUiState(form = form(null))
        } else {
            // The form opens only when key.edit is true and the entity type is not read-only.
            load(pid, edit = key.edit)
        }
    }

    fun noticeShown() = state.update { it.copy(notice = null) }

    private fun load(pid: String, edit: Boolean = false) {
        state.update { it.copy(loading = true) }
        viewModelScope.launch {
            try {
                val row = repository.get(spec, pid)
                state.update {
                    // A null result from the repository means the row is gone, so a message is
                    // shown in place of a form.
                    if (row == null) {
                        it.copy(loading = false, message = "This ${spec.label} is not there any more.")
                    } else {
                        // Opening in edit mode puts the form up, unless the entity type is read-only.
                        val openForm = edit && !spec.readOnly
                        it.copy(
                            loading = false,
                            row = row,
                            form = if (openForm) form(row) else it.form,
                        )
                    }
                }
            } catch (e: ServerException) {
                // Clearing loading here keeps the screen from staying in its loading state after a
                // ServerException; other exceptions are not caught.
                state.update { it.copy(loading = false, message = e.message) }
            }
        }
    }

    /**
     * The captured row decides the save path: a new row finishes the screen, while an existing one
     * swaps in the saved row, closes the form and reloads.
     */
    private fun form(row: JsonObject?) = FormController(
        spec = spec,
        row = row,
        repository = repository,
        sessions = sessions,
        scope = viewModelScope,
        onSaved = { saved ->
            if (row == null) state.update { it.copy(done = true, notice = "Saved") }
            else {
                state.update { it.copy(row = saved, form = null, notice = "Saved") }
                // Reloads without edit, so the form stays closed.
                pid(saved)?.let { load(it) }
            }
        },
    )

    fun edit() {
        // Does nothing until a row has loaded.
        val row = state.value.row ?: return
        state.update { it.copy(form = form(row), message = null) }
    }

    fun closeForm() = state.update {
        // A new row has nothing to view once its form closes, so the screen finishes.
        if (it.row == null) it.copy(done = true) else it.copy(form = null)
    }

    fun onTab(tab: Int) = state.update { it.copy(tab = tab) }

    fun askDelete() = state.update { it.copy(confirmingDelete = true) }

    fun dismissDelete() = state.update { it.copy(confirmingDelete = false) }

    fun delete() {
        val row = state.value.row ?: return
        val pid = pid(row) ?: return
        // confirmingDelete is cleared before the request starts, which closes the confirmation.
        state.update { it.copy(busy = true, message = null, confirmingDelete = false) }
        viewModelScope.launch {
            try {
                repository.delete(spec, pid)
                state.update { it.copy(busy = false, done = true, notice = "Deleted") }
            } catch (e: ServerException) {
                state.update { it.copy(busy = false, message = e.message) }
            }
        }
    }
}
