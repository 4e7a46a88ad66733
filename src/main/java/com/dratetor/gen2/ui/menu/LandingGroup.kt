package com.dratetor.gen2.ui.menu

// ─── Data model ───────────────────────────────────────────────────────────────

data class LandingGroup(
    val name: String,
    val label: String,
    val items: List<LandingItem>,
)
