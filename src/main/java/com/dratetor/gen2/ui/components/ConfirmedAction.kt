package com.dratetor.gen2.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dratetor.gen2.ui.auth.ConfirmItIsYou
import com.dratetor.gen2.ui.auth.needsConfirmation
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind
import com.dratetor.gen2.ui.data.ServerException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs an action and, if the server asks the user to confirm it's them, shows a
 * prompt and re-runs the action once they have. A screen calls [attempt] with the
 * request to perform, and renders [Panel] wherever the prompt should appear.
 */
internal class ConfirmedAction(private val scope: CoroutineScope) {
    // The server said "confirm it's you". Holds what the user was told and a thunk
    // that re-runs the original action.
    var pending by mutableStateOf<Pair<String, () -> Unit>?>(null)
    var error by mutableStateOf<String?>(null)
    var done by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)

    /** Runs [run]; a server error that needs confirmation opens the prompt rather than an error. */
    fun attempt(why: String, success: String, run: suspend () -> Unit) {
        // Clear the last outcome so an old error or success line doesn't linger beside the new
        // one.
        error = null
        done = null
        busy = true
        scope.launch {
            try {
                run()
                pending = null
                done = success
            } catch (e: ServerException) {
                // A confirmation request sets the prompt with a thunk that calls attempt again
                // with the same arguments, so a retry clears the lines, runs afresh, and can
                // prompt again.
                if (needsConfirmation(e)) pending = why to { attempt(why, success, run) }
                else error = e.message ?: "That could not be done."
            } finally {
                // This runs however run ends, so busy is always reset afterwards.
                busy = false
            }
        }
    }

    /** Renders the confirm-it's-you prompt, the error line, and the success line. */
    @Composable
    fun Panel() {
        pending?.let { (why, again) ->
            ConfirmItIsYou(why, again, { pending = null })
        }
        error?.let { Alert(it, AlertKind.ERROR) }
        done?.let { Alert(it, AlertKind.SUCCESS) }
    }
}
