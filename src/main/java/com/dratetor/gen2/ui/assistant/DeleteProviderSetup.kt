package com.dratetor.gen2.ui.assistant

/** Deletes one provider's setup. */
internal suspend fun deleteProviderSetup(model: AssistantViewModel, provider: AiProvider) {
    // Only the provider id is passed; no typed form state is cleared.
    model.deleteSetup(provider.id)
}
