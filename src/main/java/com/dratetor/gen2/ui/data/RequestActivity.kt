package com.dratetor.gen2.ui.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The number of requests in flight, which can be more than one at a time, so a single busy flag
 * cleared by whichever request finishes first would not do.
 */
class RequestActivity {
    private val count = MutableStateFlow(0)
    val inFlight: StateFlow<Int> = count.asStateFlow()

    suspend fun <T> track(send: suspend () -> T): T {
        // Raised before send and lowered in finally, so failed or cancelled requests still release
        // their count.
        count.update { it + 1 }
        return try {
            send()
        } finally {
            count.update { it - 1 }
        }
    }
}
