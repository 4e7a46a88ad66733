package com.dratetor.gen2.ui.guard

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Tracks the forms that hold unsaved edits, so a navigation away can be held
 * behind a "Discard unsaved changes?" prompt instead of silently throwing the work away.
 *
 * Each [Form] registers a check (`edited`) and a revert (`discard`). [guard] parks the
 * pending [proceed] while any form is edited, which shows the prompt; otherwise it
 * proceeds immediately.
 */
class LeaveGuard {

    private class Form(val edited: () -> Boolean, val discard: () -> Unit)

    private val forms = mutableListOf<Form>()

    /** The action parked behind the unsaved-changes prompt — non-null ⇒ prompt is shown. */
    var pending: (() -> Unit)? by mutableStateOf(null)
        private set

    /** Action run when the user chooses to keep editing. */
    private var onKeep: (() -> Unit)? = null

    /** Register a form's edited-check + revert; returns the unregister callback. */
    fun register(edited: () -> Boolean, discard: () -> Unit): () -> Unit {
        val form = Form(edited, discard)
        forms.add(form)
        // Form has no equals override, so removal is by identity; calling the returned callback
        // twice removes nothing the second time.
        return { forms.remove(form) }
    }

    /** True when ANY registered form has unsaved edits. */
    fun anyEdited(): Boolean = forms.any { it.edited() }

    /** Run [proceed] now if nothing is edited; otherwise park it, ask the user, and run [keep] on cancel. */
    fun guard(keep: () -> Unit = {}, proceed: () -> Unit) {
        if (anyEdited()) {
            // A second guarded move while one is parked replaces it, so only the latest proceed
            // and keep run.
            pending = proceed
            onKeep = keep
        } else {
            proceed()
        }
    }

    /** Confirm: revert every registered form, then perform the parked move. */
    fun discard() {
        val action = pending ?: return
        // Cleared before any revert runs, so a repeated confirm returns early and the parked
        // action runs once; the action may also park a new move.
        pending = null
        onKeep = null
        // Snapshot first — a discard may unregister its form, mutating `forms`.
        forms.toList().forEach { it.discard() }
        action()
    }

    /** Cancel: stay on the current form and run the keep action. */
    fun keepEditing() {
        pending = null
        onKeep?.invoke()
        onKeep = null
    }
}
