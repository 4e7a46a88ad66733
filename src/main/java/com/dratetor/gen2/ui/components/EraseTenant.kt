/*
 * Reads the trimmed confirmation text, the trimmed code and the app flag from Compose state, asks
 * ErasureApi to erase the tenant, and passes the returned status message to onDone.
 */
package com.dratetor.gen2.ui.components

import androidx.compose.runtime.MutableState

import com.dratetor.gen2.ui.auth.ErasureApi

internal suspend fun eraseTenant(
    onDone: (String) -> Unit,
    api: ErasureApi,
    tenantPid: String,
    typed: MutableState<String>,
    code: MutableState<String>,
    byApp: MutableState<Boolean>,
) {
    val typedValue = typed.value.trim()
    val codeValue = code.value.trim()
    val viaApp = byApp.value
    val status = api.erase(tenantPid, typedValue, codeValue, viaApp)
    onDone(status.message)
}
