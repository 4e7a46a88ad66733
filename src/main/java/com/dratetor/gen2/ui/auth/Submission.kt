package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dratetor.gen2.ui.data.ServerException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Guarded async submission for a form screen: a busy flag plus an inline error area.
 *
 * Re-entry is rejected while an action is in flight, so a double-tap cannot start two
 * concurrent submissions.
 *
 * The action (and [onFailure]) sees [ServerException]; the screen reads [error] for its
 * inline error area. Other failures get a generic message.
 */
class Submission(private val scope: CoroutineScope) {
    /** True while an action is in flight — drives button disabled state + spinner. */
    var busy: Boolean by mutableStateOf(false)
        /**
         * Only run changes it.
         */
        private set

    /** Human-readable error for the screen's error area, or null. Cleared at start of each [run]. */
    var error: String? by mutableStateOf(null)

    /**
     * A non-error status notice, distinct from [error]. Cleared at the start of each [run].
     */
    var notice: String? by mutableStateOf(null)

    /**
     * Runs [action] unless one is already in flight. On a [ServerException], if [onFailure]
     * returns true the exception is consumed; otherwise [error] is set to
     * [ServerException.message], or the generic "Something went wrong. Try again." when it has
     * none. Any other exception also sets the generic message.
     */
    fun run(
        onFailure: (ServerException) -> Boolean = { false },
        action: suspend () -> Unit,
    ) {
        if (busy) return
        // Cleared synchronously, so a stale message disappears as soon as the tap is accepted.
        error = null
        notice = null
        // Set before launching, so a second tap that arrives before the coroutine starts still
        // hits the guard above.
        busy = true
        scope.launch {
            try {
                action()
            } catch (e: ServerException) {
                // When onFailure consumes the exception, error stays null from the reset at the
                // start of run.
                if (!onFailure(e)) error = e.message ?: "Something went wrong. Try again."
            } catch (e: CancellationException) {
                // Never let the cancellation surface inline.
                throw e
            } catch (e: Exception) {
                error = "Something went wrong. Try again."
            } finally {
                // Also runs when the running action is cancelled, so busy resets on success,
                // failure and cancellation alike.
                busy = false
            }
        }
    }
}
