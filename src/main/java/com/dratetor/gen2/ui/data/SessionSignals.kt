package com.dratetor.gen2.ui.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Emits [SessionSignal]s raised by the HTTP client, observed by the app to react to the
 * server ending the session (401), locking it (423) or requiring an update (426).
 */
class SessionSignals {
    private val signals = MutableSharedFlow<SessionSignal>(extraBufferCapacity = 8)
    val events: SharedFlow<SessionSignal> = signals.asSharedFlow()

    fun emit(signal: SessionSignal) {
        // The result is ignored: a signal is lost when no one is collecting or eight are already
        // buffered.
        signals.tryEmit(signal)
    }
}
