package com.dratetor.gen2.ui.assistant

/** Passes the changes setting on to the view model. */
internal suspend fun applyChanges(model: AssistantViewModel, value: Boolean) {
    // Passes the flag on unchanged; nothing here checks or keeps it.
    model.setChanges(value)
}
