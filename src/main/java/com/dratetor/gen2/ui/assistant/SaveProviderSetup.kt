/*
 * Saves one provider's setup from form values held in MutableState, passing blank model, base URL
 * and key as null. It clears the typed key only after the save returns.
 */
package com.dratetor.gen2.ui.assistant

import androidx.compose.runtime.MutableState

/** Saves one provider's setup from what was typed, then clears the typed key. */
internal suspend fun saveProviderSetup(
    model: AssistantViewModel,
    provider: AiProvider,
    modelName: MutableState<String>,
    baseUrl: MutableState<String>,
    protocol: MutableState<String>,
    key: MutableState<String>,
    makeDefault: MutableState<Boolean>,
) {
    // The protocol is sent only for providers that offer the choice, and null otherwise.
    val protocolToSave = if (provider.protocolChosen) protocol.value else null
    model.saveSetup(
        provider.id,
        modelName.value.ifBlank { null },
        baseUrl.value.ifBlank { null },
        protocolToSave,
        key.value.ifBlank { null },
        false,
        makeDefault.value,
    )
    key.value = ""
}
