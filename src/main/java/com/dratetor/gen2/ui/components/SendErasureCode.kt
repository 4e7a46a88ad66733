/*
 * Requests an erasure code for a tenant through ErasureApi and stores the returned status message
 * in Compose state.
 */
package com.dratetor.gen2.ui.components

import androidx.compose.runtime.MutableState

import com.dratetor.gen2.ui.auth.ErasureApi
import com.dratetor.gen2.ui.auth.OnboardingStatus

internal suspend fun sendErasureCode(
    api: ErasureApi,
    tenantPid: String,
    sent: MutableState<String?>,
) {
    val status: OnboardingStatus = api.sendCode(tenantPid)
    sent.value = status.message
}
