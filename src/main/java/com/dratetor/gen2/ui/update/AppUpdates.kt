/*
 * Tracks whether a newer app build exists by fetching a latest-versions JSON from the server and
 * publishing a verdict through a StateFlow. On construction, and only when the current version is
 * known, two coroutines start on the given scope. One collects session signals and, on an
 * update-required signal, marks the state required before re-checking. The other checks at once
 * and then every six hours. A failed request, status or parse leaves the previous state in place.
 */
package com.dratetor.gen2.ui.update

import com.dratetor.gen2.ui.data.SessionSignal
import com.dratetor.gen2.ui.data.SessionSignals
import com.dratetor.gen2.ui.data.quietly
import com.dratetor.gen2.ui.platform.appVersion
import com.dratetor.gen2.ui.platform.installerName
import com.dratetor.gen2.ui.serverUrl
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppUpdates(
    private val http: HttpClient,
    signals: SessionSignals,
    private val scope: CoroutineScope,
    private val current: String? = appVersion(),
    private val installer: String? = installerName()
) {
    /**
     * Seeded from the current version and installer until the first successful check replaces it.
     */
    private val _updates = MutableStateFlow(UpdateState(current, installer))
    /** Latest verdict of the update checks. */
    val updates: StateFlow<UpdateState> = _updates.asStateFlow()

    init {
        // No version to compare: stay inert and schedule no background loop.
        if (current != null) {
            scope.launch {
                // A required-update signal marks the state before re-checking.
                signals.events.collect { signal ->
                    if (signal == SessionSignal.UPDATE_REQUIRED) {
                        // update merges the flag into the existing state, but the check that
                        // follows overwrites the whole value with judgeUpdate's result.
                        _updates.update { it.copy(required = true) }
                        check()
                    }
                }
            }
            scope.launch {
                check()
                // The loop ends only when the scope is cancelled, because delay then throws.
                while (true) {
                    delay(CHECK_EVERY)
                    check()
                }
            }
        }
    }

    suspend fun check() {
        // Rebinds the property as a non-null local so judgeUpdate receives a String.
        val current = current ?: return
        val response = runCatching {
            http.get(serverUrl("downloads/latest.json")) { quietly() }
        }.getOrNull() ?: return
        if (!response.status.isSuccess()) return
        // A null parse result also returns early, keeping the old state.
        val latest = runCatching { parseLatestVersions(response.bodyAsText()) }.getOrNull() ?: return
        _updates.value = judgeUpdate(current, installer, latest)
    }

    /** Runs a check on the scope without suspending the caller. */
    fun recheck() {
        // This check can overlap the loop's check; whichever finishes last sets the value.
        scope.launch { check() }
    }

    companion object {
        /** Interval between background checks. */
        val CHECK_EVERY = 6.toDuration(DurationUnit.HOURS)
    }
}
