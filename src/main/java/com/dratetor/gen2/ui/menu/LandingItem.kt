package com.dratetor.gen2.ui.menu

import com.dratetor.gen2.ui.crud.EntitySpec

// ─── Data model ───────────────────────────────────────────────────────────────

sealed interface LandingItem {
    /**
     * Both values are read through getters from the wrapped screen or spec, so they are recomputed
     * on each access.
     */
    val key: String
    val label: String
    /** A second line under the tile's label, or null for none. */
    val sub: String?
    data class Screen(val screen: MenuScreen) : LandingItem {
        override val key get() = screen.name
        override val label get() = screen.menuLabel
        override val sub: String? get() = null
    }
    data class Table(val spec: EntitySpec) : LandingItem {
        override val key get() = spec.name
        override val label get() = spec.label
        // Link tables read like ordinary ones by label, so the tile says what they are, as the
        // drawer's "Link tables" heading does.
        override val sub: String? get() = if (spec.linkTable) "Link table" else null
    }
}
