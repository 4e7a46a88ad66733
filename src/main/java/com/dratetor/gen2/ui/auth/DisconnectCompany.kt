package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dratetor.gen2.ui.composite.AlertKind
import java.util.concurrent.CancellationException

/**
 * Withdraw an App from one Company, reporting whether it happened.
 *
 * [busy] is cleared and [refresh] bumped before the outcome is posted to
 * [message] together with its alert kind.
 */
suspend fun disconnectCompany(
    api: ConnectionsApi,
    connection: Connection,
    busy: MutableState<Boolean>,
    refresh: MutableIntState,
    message: MutableState<Pair<String, AlertKind>?>,
) {
    val outcome = try {
        api.disconnectCompany(connection.pid)
        "${connection.app} can no longer reach this company as them." to AlertKind.SUCCESS
    } catch (e: CancellationException) {
        // Rethrown so cancellation isn't posted as an error alert.
        throw e
    } catch (e: Exception) {
        (e.message ?: "It could not be disconnected. Try again.") to AlertKind.ERROR
    } finally {
        busy.value = false
        // Inside finally, so the list reloads even on cancellation.
        refresh.intValue++
    }
    // Runs only after busy is cleared, and never on cancellation.
    message.value = outcome
}
