package com.dratetor.gen2.ui.crud

import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.data.ServerException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Holds one entity form's screen state ([FormUiState]) and writes it through [repository].
 * Every edit the screen makes goes through [onValue] / [onPick] / [cancel] / [confirmDiscard] /
 * [keepEditing] and [save] / [confirmSave] / [forgetEdits], each an immutable [FormUiState]
 * update via compare-and-swap, so concurrent edits are not lost.
 */
class FormController(
    val spec: EntitySpec,
    /** The row being edited, or `null` on the create screen. Its column values seed the form
     * and its nested rows seed the pickers. */
    val row: JsonObject?,
    private val repository: EntityRepository,
    sessions: SessionStore,
    private val scope: CoroutineScope,
    /** Pre-seeded picks, always written along with the form's own picks. */
    val fixed: Map<String, Picked> = emptyMap(),
    /** Many-to-many link ids passed into the save input. */
    private val links: Map<String, List<String>> = emptyMap(),
    /** Runs with the saved row once a save succeeds. */
    private val onSaved: (JsonObject) -> Unit,
) {
    /** True once a field changed and the edits were neither saved nor discarded. */
    var edited: Boolean = false
        private set

    private val state = MutableStateFlow(
        FormUiState(values = row?.let(::valuesOf) ?: newValues(spec, sessions.session.value?.timeZone),
            picked = pickedOf(row) + fixed),
    )
    val uiState: StateFlow<FormUiState> = state.asStateFlow()

    /** The signed-in session's tenant code, if there is a session. */
    val tenantCode: String? = sessions.session.value?.tenantCode

    /** The pending navigation the cancel is holding, for [confirmDiscard] to let through. */
    private var pendingCancel: (() -> Unit)? = null

    /** The fields the form presents: non-reference fields that are editable, or readable and
     * server-owned. */
    val fields: List<FieldSpec> = spec.fields.filter {
        // Reference fields are left out because relationships are edited through the pickers.
        it.control != Control.REFERENCE && (it.editable || (it.readable && it.serverOwned))
    }

    /** True on the create screen. */
    val isNew: Boolean get() = row == null

    /** A field's value changed: mark the form edited and clear that field's problem. */
    fun onValue(field: FieldSpec, value: String) {
        changed(field.name) { it.copy(values = it.values + (field.name to value)) }
    }

    /** A relationship's picker selection changed (a fresh pick, or a cleared one on an empty pid). */
    fun onPick(relationship: RelationshipSpec, pid: String, label: String) {
        changed(relationship.name) {
            // An empty pid removes the pick, so a cleared required relationship fails the next
            // validate.
            it.copy(picked = if (pid.isEmpty()) it.picked - relationship.name
            else it.picked + (relationship.name to Picked(pid, label)))
        }
    }

    /** The shared outcome of an edit: [edited] flips, the named problem clears, and the message
     * clears once no problem remains, all in one atomic immutable update. */
    private fun changed(name: String, change: (FormUiState) -> FormUiState) {
        // Any call marks the form edited, even one that sets the same value again.
        edited = true
        state.update {
            val next = change(it)
            val problems = next.problems - name
            // The form message stays while any other problem remains and clears only when the last
            // one goes.
            next.copy(problems = problems, message = if (problems.isEmpty()) null else next.message)
        }
    }

    /** Back pressed: drop the form now when untouched, ask first when edited. */
    fun cancel(proceed: () -> Unit) {
        if (edited) {
            // A later cancel replaces the held navigation; only the latest one runs on
            // confirmDiscard.
            pendingCancel = proceed
            state.update { it.copy(confirmingDiscard = true) }
        } else proceed()
    }

    /** The discard was confirmed: let the held navigation through. */
    fun confirmDiscard() {
        edited = false
        state.update { it.copy(confirmingDiscard = false) }
        pendingCancel?.invoke()
        pendingCancel = null
    }

    /** The discard or save was declined: stay in the form. */
    fun keepEditing() {
        state.update { it.copy(confirmingDiscard = false, confirmingSave = false) }
    }

    /** Clears the edited flag, so leaving the form no longer asks first. */
    fun forgetEdits() {
        edited = false
    }

    /** Save pressed: validate first, then an edited update asks before writing. */
    fun save() {
        if (!validate()) return
        // The create screen and an unedited update write at once; only an edited update waits for
        // confirmSave.
        if (row != null && edited) state.update { it.copy(confirmingSave = true) } else write()
    }

    /** The edit write was confirmed: write now. */
    fun confirmSave() {
        state.update { it.copy(confirmingSave = false) }
        write()
    }

    /**
     * Flags the fields this form asks for that have a problem, and every required relationship
     * (neither owned, kept nor nullable) left unpicked. Publishes the problems and returns
     * whether there are none.
     */
    private fun validate(): Boolean {
        val now = state.value
        // Insertion order keeps field problems ahead of relationship problems, in spec order.
        val problems = LinkedHashMap<String, String>()
        spec.fields.filter { it.asks(isNew) }.forEach { field ->
            problemWith(field, now.values[field.name].orEmpty())?.let { problems[field.name] = it }
        }
        spec.foreignKeys.filter { !it.owned && !it.kept && !it.nullable }.forEach { relationship ->
            if (now.picked[relationship.name] == null) {
                problems[relationship.name] = "${relationship.label} is required"
            }
        }
        // The summary message is set only when problems exist; an empty map clears it.
        state.update { it.copy(problems = problems, message = problems.ifEmpty { null }?.let { "Some fields need looking at." }) }
        return problems.isEmpty()
    }

    /** Writes the validated form with its picked and fixed references, then hands the saved row
     * to [onSaved]. On a server error the form stays and shows [ServerException.message]. */
    private fun write() {
        val now = state.value
        // Fixed picks are added last, so on a shared name they win: picked {owner→a} plus fixed
        // {owner→b} sends owner→b.
        val picked = now.picked.mapValues { it.value.pid } + fixed.mapValues { it.value.pid }
        val input = buildInput(spec, row, now.values, picked, links)
        // Saving is published before the launch, so the screen shows it before the request starts.
        state.update { it.copy(busy = true, message = null) }
        scope.launch {
            try {
                val saved = repository.save(spec, input)
                // Edited is cleared before onSaved runs, so navigation started there does not
                // raise the discard prompt.
                edited = false
                state.update { it.copy(busy = false) }
                onSaved(saved)
            } catch (e: ServerException) {
                state.update { it.copy(busy = false, message = e.message) }
            }
        }
    }

    /** Values of every non-reference field, seeded from the row through [controlValue]. */
    private fun valuesOf(row: JsonObject): Map<String, String> = spec.fields
        .filter { it.control != Control.REFERENCE }
        .associate { it.name to controlValue(it, at(row, it.name)) }

    /** Relationship picks seeded from the row's nested related rows that carry a pid. */
    private fun pickedOf(row: JsonObject?): Map<String, Picked> {
        if (row == null) return emptyMap()
        return spec.foreignKeys.mapNotNull { relationship ->
            val linked = row[relationship.name] as? JsonObject
            val pid = linked?.pid()
            // A relationship without a nested object or pid gets no entry, so its picker starts
            // empty.
            if (linked == null || pid == null) return@mapNotNull null
            relationship.name to Picked(pid, rowLabel(linked, relationship.displayFields))
        }.toMap()
    }
}
