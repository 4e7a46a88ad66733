package com.dratetor.gen2.ui.auth

import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.data.SessionSignal
import com.dratetor.gen2.ui.data.SessionSignals
import com.dratetor.gen2.ui.platform.LockChannel
import com.dratetor.gen2.ui.platform.lockChannel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The signed-in session as the rest of the app consumes it: signed in, signed out, or locked.
 */
class SessionStore(
    private val auth: AuthApi,
    signals: SessionSignals,
    private val scope: CoroutineScope,
    /**
     * Shares lock changes with the other open windows, or null where there is none.
     */
    private val channel: LockChannel? = lockChannel(),
) {
    private val current = MutableStateFlow<Session?>(null)

    /** Null until the first check settles; after that, authenticated or locked or out. */
    val session: StateFlow<Session?> = current.asStateFlow()

    init {
        // Whatever ends a session anywhere, ends it here.
        scope.launch {
            signals.events.collect { signal ->
                when (signal) {
                    // A null session (first check still pending) or one already signed out is left
                    // unchanged; only an authenticated session is replaced by a signed-out one.
                    SessionSignal.ENDED -> current.update { s ->
                        if (s?.authenticated == true) Session() else s
                    }
                    // The safe call keeps null as null, so a lock signal before the first check
                    // settles changes nothing.
                    SessionSignal.LOCKED -> current.update { s -> s?.copy(locked = true) }
                    SessionSignal.UPDATE_REQUIRED -> Unit
                }
            }
        }

        // Follow lock changes made in other windows.
        channel?.onChange { locked ->
            if (locked) {
                current.update { s -> if (s?.authenticated == true) s.copy(locked = true) else s }
            } else {
                // Another window has unlocked; ask the server for the session again.
                val s = current.value
                // Only a window that is itself locked re-reads; a null or unlocked session skips
                // the server round trip.
                if (s != null && s.locked) scope.launch { refresh() }
            }
        }
    }

    /** Re-reads the session from the server; any failure counts as signed out. */
    suspend fun refresh() {
        current.value = try {
            auth.session()
        } catch (e: CancellationException) {
            // A cancelled read is no answer, so the session stays as it was.
            throw e
        } catch (e: Throwable) {
            // Any failure, whatever its type, yields a signed-out session rather than keeping the
            // old one.
            Session()
        }
    }

    /** A session a fresh sign-in handed back. */
    fun signedIn(session: Session) {
        current.value = session
    }

    /**
     * Sign out. A server that fails to answer still costs the local session.
     */
    suspend fun signOut() {
        try {
            auth.signOut()
        } catch (e: Throwable) {
            // Still signed out as far as this machine is concerned.
        }
        current.value = Session()
    }

    /**
     * Locks the screen locally at once; the server is told in the background.
     */
    fun lock() {
        // Only an authenticated session can be locked; otherwise this is a no-op.
        current.update { s -> if (s?.authenticated == true) s.copy(locked = true) else s }

        // Tell the other windows.
        channel?.announce(locked = true)

        // A failed server call is dropped; the local lock already applied stays in place.
        scope.launch { try { auth.lock() } catch (e: Throwable) { Unit } }
    }

    /**
     * Lifts the lock, then re-reads the session from the server.
     */
    @Throws(ServerException::class)
    suspend fun unlock(password: String) {
        // A rejected password throws here, so the other windows are only told after the server
        // accepts the unlock.
        auth.unlock(password)
        channel?.announce(locked = false)

        refresh()
    }
}
