package com.dratetor.gen2.ui.assistant

import androidx.compose.runtime.MutableState

/** Loads the models a provider offers, falling back to the provider's own list if none come back. */
internal suspend fun loadProviderModels(model: AssistantViewModel, provider: AiProvider, listed: MutableState<List<String>>) {
    // An empty fetch is replaced by the provider's own list.
    val fetched = model.models(provider.id)
    listed.value = fetched.ifEmpty { provider.models }
}
