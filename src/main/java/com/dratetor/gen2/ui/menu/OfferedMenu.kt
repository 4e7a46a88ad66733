package com.dratetor.gen2.ui.menu

import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.crud.EntitySpec

// ---- offered menu -----------------------------------------------------------

/**
 * What a [MenuSpec] actually offers a given permission set.
 *
 * Every collection here is already in the order it should be shown.
 */
class OfferedMenu(
    spec: MenuSpec,
    tables: List<EntitySpec>,
    session: Session?,
) {
    /**
     * A null session holds no checkpoint, so nothing is offered.
     */
    private val held: Set<String> = session?.checkpoints.orEmpty().toSet()

    // Assistant screens are offered only when the session holds AI_CONNECT as well as
    // the screen's own checkpoint.
    val composites: List<MenuScreen> =
        spec.screens.filter { it.checkpoint in held &&
            !(it.kind == ScreenKind.ASSISTANT && AI_CONNECT !in held) }

    // Expert Mode is one opt-in above the whole per-table set: off means no tables at all,
    // on means every granted table, with link tables sorted last.
    val tables: List<EntitySpec> = if (session?.expertMode == true) {
        // sortedBy on a Boolean is stable and puts false first, so non-link tables keep spec order
        // ahead of link tables.
        tables.filter { it.checkpoint in held }.sortedBy { it.linkTable }
    } else {
        emptyList()
    }

    /**
     * Groups left with no offered screen are dropped, so no empty lane is drawn.
     */
    val groups: List<OfferedGroup> = spec.groups
        .map { group -> OfferedGroup(group, composites.filter { it.group == group.name }) }
        .filter { it.screens.isNotEmpty() }

    /**
     * Taken from the spec, not the offered tabs: groups without a tab fall here even when this tab
     * is filtered out.
     */
    val firstTab: String? = spec.tabs.firstOrNull()?.name
    private val declaresTabs: Boolean = spec.tabs.isNotEmpty()

    /**
     * Tab bar, in spec order. A tab only earns a place if the session can use something
     * behind it: a group that carries surviving screens, or the raw tables in `firstTab`.
     */
    val tabs: List<MenuTab> = spec.tabs.filter { tab ->
        groups.any { tabOf(it.group) == tab.name } || (tab.name == firstTab && this.tables.isNotEmpty())
    }

    /**
     * Groups only hold composites, so checking composites and tables covers every section.
     */
    val nothing: Boolean get() = composites.isEmpty() && this.tables.isEmpty()

    private fun tabOf(group: MenuGroup): String? = group.tab ?: firstTab

    /** The tab a screen belongs to, by the group that owns it; [firstTab] when unknown. */
    fun tabOfScreen(name: String): String? =
        composites.firstOrNull { it.name == name }?.let { screen ->
            groups.firstOrNull { it.group.name == screen.group }?.let { tabOf(it.group) }
        } ?: firstTab

    /** The requested tab if it is offered, else the first. */
    fun shownTab(chosen: String?): String? = if (tabs.any { it.name == chosen }) chosen else tabs.firstOrNull()?.name

    /** The groups under a tab. With no tabs declared, every group is offered. */
    fun groupsIn(shown: String?): List<OfferedGroup> =
        if (declaresTabs) groups.filter { tabOf(it.group) == shown } else groups

    /** The raw tables appear under [firstTab], or anywhere when there is at most one tab. */
    fun tablesIn(shown: String?): Boolean =
        this.tables.isNotEmpty() && (!declaresTabs || shown == firstTab || tabs.size <= 1)

    /** Section names in the order they are shown, raw tables last. */
    fun sectionsIn(shown: String?): List<String> =
        groupsIn(shown).map { it.group.name } + if (tablesIn(shown)) listOf(EXPERT_SECTION) else emptyList()

    /** Whether a reached screen is one this session can use. */
    fun offersScreen(name: String): Boolean = composites.any { it.name == name }

    /** Whether a reached table passed the session's bar. */
    fun offersTable(entity: String): Boolean = this.tables.any { it.name == entity }

    /**
     * Every section as drawn, in the order drawn: one lane per group, the Expert lane last,
     * each cell a [LandingItem].
     */
    fun landingGroups(): List<LandingGroup> {
        // Not filtered by tab; every offered group gets a lane.
        val fromGroups = groups.map { og ->
            LandingGroup(og.group.name, og.group.label, og.screens.map(LandingItem::Screen))
        }
        // The offered tables, so Expert Mode off or no granted table means no Expert lane.
        val expert = if (tables.isNotEmpty()) {
            listOf(LandingGroup(EXPERT_SECTION, EXPERT_LABEL, tables.map(LandingItem::Table)))
        } else {
            emptyList()
        }
        return fromGroups + expert
    }
}
