package com.dratetor.gen2.ui.composite

// ───────────────────────────────────────── composite form ──────────────

/** Plain (non-composable) holder for the parent: controller, state, locked flag,
 *  current user and a gate telling which fields may be written. */
private class Form(
    val controller: CompositeFormController,
    val state: CompositeUiState,
    val locked: Boolean,
    val user: CurrentUser,
    val writes: (String) -> Boolean,
)
