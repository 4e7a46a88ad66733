/*
 * Drives the lock screen from a single LockUiState flow that is exposed read-only as uiState. A
 * typed password and a biometric prompt both reach unlockWith, which marks the form busy and asks
 * the SessionStore to unlock. It then resets the state on success or records the server's error. A
 * failure whose next step is SIGN_IN fills ended instead of message, as onExpired does, so the
 * screen can move from the form to sign-in.
 */
package com.dratetor.gen2.ui.lock

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dratetor.gen2.ui.auth.BiometricOutcome
import com.dratetor.gen2.ui.auth.BiometricWords
import com.dratetor.gen2.ui.auth.DeviceBiometrics
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.auth.deviceBiometrics
import com.dratetor.gen2.ui.data.ServerException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LockViewModel(
    private val sessions: SessionStore,
    private val biometrics: DeviceBiometrics? = deviceBiometrics(),
) : ViewModel() {
    private val state = MutableStateFlow(LockUiState())

    val uiState: StateFlow<LockUiState> = state.asStateFlow()
    /**
     * Without device biometrics the default BiometricWords are used, so callers never deal with
     * null.
     */
    val biometricWords: BiometricWords = biometrics?.words ?: BiometricWords()

    fun onPassword(password: String) {
        // Clearing message makes an old error disappear as soon as the user types again.
        state.update { it.copy(password = password, message = null) }
    }

    fun biometricFor(email: String?): Boolean =
        email != null && biometrics != null && biometrics.available() && biometrics.keptEmail()
            .equals(email, ignoreCase = true)

    fun unlockWithBiometric() {
        val bio = biometrics ?: return
        if (state.value.busy) return
        viewModelScope.launch {
            (bio.open("Unlock") as? BiometricOutcome.Opened ?: return@launch).kept.password.let(::unlockWith)
        }
    }

    fun unlock() {
        val ui = state.value
        if (ui.busy || ui.password.isEmpty()) return
        unlockWith(ui.password)
    }

    internal fun unlockWith(password: String) {
        // busy is set before the launch, so a second tap during the call is dropped by the busy
        // checks in unlock and unlockWithBiometric.
        state.update { it.copy(busy = true, message = null) }
        viewModelScope.launch {
            try {
                sessions.unlock(password)
                // Success replaces the whole state, which also drops the typed password.
                state.value = LockUiState()
            } catch (e: ServerException) {
                state.update {
                    if (e.next == "SIGN_IN") it.copy(busy = false, password = "", ended = e.message)
                    else it.copy(busy = false, password = "", message = e.message)
                }
            }
        }
    }

    /**
     * The countdown ran out: the server has ended the session by now, so the unlock form gives way
     * to the way back to sign in.
     */
    fun onExpired() = state.update {
        it.copy(
            busy = false,
            password = "",
            ended = "Your session ended after ${SessionClock.TIMEOUT_MINUTES} minutes without activity. Sign in again to carry on.",
        )
    }

    fun leave() = state.update { it.copy(leaving = true) }

    fun stay() = state.update { it.copy(leaving = false) }

    fun signOut() {
        viewModelScope.launch {
            sessions.signOut()
            // The form resets only after signOut has returned.
            state.value = LockUiState()
        }
    }
}
