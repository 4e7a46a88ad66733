package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Disconnect a connected App and report what happened.
 *
 * Success goes to [confirm], failure to [error]; either way [refresh] is bumped
 * so the list reloads, and [busy] is cleared when done.
 */
suspend fun disconnectApp(
    api: ConnectionsApi,
    entry: Connection,
    confirm: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    refresh: MutableIntState,
) {
    try {
        api.disconnect(entry.pid)
        confirm.value = "${entry.app} is disconnected. Its next call will be refused."
        refresh.intValue++
    } catch (e: CancellationException) {
        // Rethrown so cancellation isn't shown as an error. Refresh is then not bumped, but busy
        // is still cleared.
        throw e
    } catch (e: Exception) {
        // An empty exception message is shown as is; only null gets the fallback.
        error.value = e.message ?: "It could not be disconnected. Try again."
        refresh.intValue++
    } finally {
        busy.value = false
    }
}
