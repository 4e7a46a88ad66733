@file:JvmName("LeaveGuardKt")

package com.dratetor.gen2.ui.guard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import com.dratetor.gen2.ui.common.ConfirmDialog
import com.dratetor.gen2.ui.platform.askBeforeUnload

/** Copy for the unsaved-changes prompt. */
const val DISCARD_TITLE = "Discard unsaved changes?"
const val DISCARD_BODY = "The changes on this screen have not been saved and will be lost."

/** The leave guard in scope, or null when none is provided. */
val LocalLeaveGuard = staticCompositionLocalOf<LeaveGuard?> { null }

/**
 * Register the enclosing form with the leave guard for its lifetime, so a guarded move
 * checks it and runs its revert when discarded. No-op when no guard is in scope. The
 * registration is removed when the form leaves the composition.
 */
@Composable
fun GuardEdits(edited: () -> Boolean, discard: () -> Unit) {
    val guard = LocalLeaveGuard.current ?: return
    // Always call the latest callbacks without re-registering.
    val isEdited by rememberUpdatedState(edited)
    val onDiscard by rememberUpdatedState(discard)
    DisposableEffect(guard) {
        // The lambdas read the updated state, so new callbacks are seen without re-registering;
        // registration is redone only for a different guard.
        val unregister = guard.register({ isEdited() }, { onDiscard() })
        // Removes the form on leaving the composition or on a guard change, so a departed form
        // never blocks a move.
        onDispose(unregister)
    }
}

/**
 * The "Discard unsaved changes?" prompt ("Discard" / "Keep editing" — a destructive
 * confirm). Shown only while [LeaveGuard.pending] is set. It also registers the
 * page-unload guard, which asks only while forms hold unsaved edits.
 */
@Composable
fun LeaveGuardDialog(guard: LeaveGuard) {
    // Ask before a page unload while any form holds unsaved edits.
    DisposableEffect(guard) {
        // The lambda reads the forms when it is called, not when this effect starts.
        val release = askBeforeUnload { guard.anyEdited() }
        onDispose { release() }
    }
    // pending is Compose state, so the dialog follows each park and clear.
    ConfirmDialog(
        open = guard.pending != null,
        title = DISCARD_TITLE,
        message = DISCARD_BODY,
        confirmLabel = "Discard",
        dismissLabel = "Keep editing",
        destructive = true,
        onConfirm = guard::discard,
        onDismiss = guard::keepEditing,
    )
}
