/*
 * Connects navigation back-stack entries to the shell's table screens and menu state. The two
 * composable entries draw a table's list or row screen only while the offered menu includes that
 * table, and they hand those screens navigator callbacks. The remaining helpers work on a
 * back-stack entry or on shell state. selectionOf maps an entry to the menu item to highlight, and
 * isOffered reuses it to check whether the current entry is still offered. describeEntry builds a
 * readable label through describeComposite and describeTable. The other two helpers handle clicks
 * on the drawer button and closing the messages screen.
 */
package com.dratetor.gen2.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.toRoute
import com.dratetor.gen2.ui.composite.CompositeRegistry
import com.dratetor.gen2.ui.crud.CrudListScreen
import com.dratetor.gen2.ui.crud.CrudRowScreen
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.crud.RowKey
import com.dratetor.gen2.ui.menu.MenuPreferences
import com.dratetor.gen2.ui.menu.MenuSelection
import com.dratetor.gen2.ui.menu.OfferedMenu
import com.dratetor.gen2.ui.menu.ScreenKind
import com.dratetor.gen2.ui.messages.FeedbackContext
import com.dratetor.gen2.ui.messages.MessagesStart
import com.dratetor.gen2.ui.messages.describeScreen
import com.dratetor.gen2.ui.nav.GroupRoute
import com.dratetor.gen2.ui.nav.ListRoute
import com.dratetor.gen2.ui.nav.Navigator
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.nav.RowRoute
import com.dratetor.gen2.ui.nav.ScreenRoute
import com.dratetor.gen2.ui.nav.ScreenRowRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The list screen of a table, shown only while the menu offers that table. */
@Composable
internal fun AnimatedContentScope.entityListEntry(
    registry: EntityRegistry,
    navigator: Navigator,
    offered: State<OfferedMenu>,
    entry: NavBackStackEntry,
) {
    val route: ListRoute = entry.toRoute()
    // spec is null when the registry has no such entity or the menu no longer offers it, and then
    // nothing is composed. Reading offered.value here makes this entry recompose when the menu
    // changes.
    val spec = registry.find(route.entity)?.takeIf { offered.value.offersTable(it.name) }
    if (spec != null) {
        // The callbacks are remembered per navigator and spec, so the list screen gets the same
        // lambda instances across recompositions.
        val onRowClick: (String) -> Unit =
            remember(navigator, spec) { { pid: String -> navigator.open(Route.Row(spec.name, pid)) } }
        // A null pid opens the row screen for a new row.
        val onNewRow: () -> Unit = remember(navigator, spec) { { navigator.open(Route.Row(spec.name, null)) } }
        CrudListScreen(spec, onRowClick, onNewRow)
    }
}

/** The row screen of a table, shown only while the menu offers that table. */
@Composable
internal fun AnimatedContentScope.entityRowEntry(
    registry: EntityRegistry,
    navigator: Navigator,
    offered: State<OfferedMenu>,
    entry: NavBackStackEntry,
) {
    val route: RowRoute = entry.toRoute()
    val spec = registry.find(route.entity)?.takeIf { offered.value.offersTable(it.name) }

    if (spec != null) {
        // route.pid may be null, which is how the list's new-row callback arrives here.
        val key = RowKey(route.pid)
        val onBack: () -> Unit = remember(navigator) { navigator::back }
        val onNavigate: (String) -> Unit =
            remember(navigator, spec) { { pid: String -> navigator.step(Route.Row(spec.name, pid)) } }
        CrudRowScreen(spec, key, onBack, onNavigate)
    }
}

/** On a phone this opens the drawer; otherwise it toggles the rail and saves the choice. */
internal fun onDrawerClick(
    phone: Boolean,
    scope: CoroutineScope,
    drawer: DrawerState,
    collapsed: MutableState<Boolean>,
) {
    if (phone) {
        // DrawerState.open suspends, so it has to run inside a coroutine launched in the given
        // scope.
        scope.launch { drawer.open() }
    } else {
        // The flipped value is saved only after it is assigned, so the preference always matches
        // what the rail shows.
        collapsed.value = !collapsed.value
        MenuPreferences.setCollapsed(collapsed.value)
    }
}

/** Closes the messages screen and refreshes the unread count. */
internal fun onMessagesClosed(
    viewModel: ShellViewModel,
    messages: MutableState<Pair<MessagesStart, FeedbackContext?>?>,
) {
    // Setting the state to null is what hides the messages screen, whatever start and context it
    // held.
    messages.value = null
    viewModel.refreshUnread()
}

/** The menu item a back-stack entry stands for, or an empty selection when none does. */
internal fun selectionOf(entry: NavBackStackEntry?): MenuSelection =
    when {
        entry == null -> MenuSelection()
        // A screen row selects both the screen and the row's pid. Table routes carry only the
        // entity, so a table's row highlights the table's menu item and not the row.
        entry.destination.hasRoute<ScreenRoute>() ->
            MenuSelection(screen = entry.toRoute<ScreenRoute>().name)
        entry.destination.hasRoute<ScreenRowRoute>() ->
            entry.toRoute<ScreenRowRoute>().let { MenuSelection(screen = it.name, entry = it.pid) }
        entry.destination.hasRoute<ListRoute>() ->
            MenuSelection(entity = entry.toRoute<ListRoute>().entity)
        entry.destination.hasRoute<RowRoute>() ->
            MenuSelection(entity = entry.toRoute<RowRoute>().entity)
        else -> MenuSelection()
    }

/** A readable description of the screen a back-stack entry stands for. */
internal fun describeEntry(
    entry: NavBackStackEntry?,
    offered: OfferedMenu,
    registry: EntityRegistry,
    composites: CompositeRegistry,
    own: String?,
): String = when {
    entry == null -> "No screen"
    entry.destination.hasRoute<ScreenRoute>() -> {
        val name = entry.toRoute<ScreenRoute>().name
        // This is true only when the composite is known, is marked singular, and own is set. For
        // example, own "42" gives "row 42".
        val singular = composites.find(name)?.singular == true && own != null
        describeScreen(
            describeComposite(offered, name),
            name,
            table = false,
            what = when {
                // The scout check comes first, so a scout screen reads "new scout" even when it is
                // also singular.
                offered.composites.find { it.name == name }?.kind == ScreenKind.SCOUT ->
                    "new scout"
                singular -> "row $own"
                else -> "list"
            },
        )
    }
    entry.destination.hasRoute<ScreenRowRoute>() -> {
        val route = entry.toRoute<ScreenRowRoute>()
        val isScout =
            offered.composites.find { it.name == route.name }?.kind == ScreenKind.SCOUT
        describeScreen(
            describeComposite(offered, route.name),
            route.name,
            table = false,
            what = when {
                // For a scout, a pid of "7" gives "scout 7". For other screens a pid wins over the
                // from pair, and both from and fromId must be set for the "from" wording.
                isScout -> route.pid?.let { "scout $it" } ?: "new scout"
                route.pid != null -> "row ${route.pid}"
                route.from != null && route.fromId != null ->
                    "new row, from ${route.from} row ${route.fromId}"
                else -> "new row"
            },
        )
    }
    entry.destination.hasRoute<ListRoute>() -> {
        val name = entry.toRoute<ListRoute>().entity
        describeScreen(describeTable(registry, name), name, table = true, what = "list")
    }
    entry.destination.hasRoute<RowRoute>() -> {
        val route = entry.toRoute<RowRoute>()
        describeScreen(
            describeTable(registry, route.entity),
            route.entity,
            table = true,
            what = route.pid?.let { "row $it" } ?: "new row",
        )
    }
    // Group routes and unknown routes are not passed to describeScreen; they get a fixed
    // landing-page text.
    entry.destination.hasRoute<GroupRoute>() ->
        "Landing page · ${entry.toRoute<GroupRoute>().group}"
    else -> "Landing page"
}

/**
 * Returns null when the menu does not offer a composite with this name, and describeScreen then
 * gets no label.
 */
private fun describeComposite(offered: OfferedMenu, name: String): String? =
    offered.composites.find { it.name == name }?.menuLabel

/**
 * Returns null for an entity the registry does not know.
 */
private fun describeTable(registry: EntityRegistry, name: String): String? =
    registry.find(name)?.label

/** Whether the menu currently offers what a back-stack entry stands for; an entry that
 *  names neither a screen nor a table counts as offered. */
internal fun isOffered(entry: NavBackStackEntry?, offered: OfferedMenu): Boolean {
    val selection = selectionOf(entry)
    return when {
        // selectionOf never fills both screen and entity, so only one check applies. A null entry
        // or a group route leaves both empty and counts as offered.
        selection.screen != null -> offered.offersScreen(selection.screen)
        selection.entity != null -> offered.offersTable(selection.entity)
        else -> true
    }
}
