package com.dratetor.gen2.ui.nav

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.toRoute
import com.dratetor.gen2.ui.guard.LeaveGuard
import com.dratetor.gen2.ui.platform.AddressBar

/**
 * The single owner of navigation.
 *
 * The address bar and in-app navigation are one system: the address bar
 * shows the current route, and every navigation moves it along.
 */
class Navigator(
    private val nav: NavHostController,
    /** Null when there is no address bar: the address history is then not kept. */
    private val bar: AddressBar?,
    private val guard: LeaveGuard,
    /** Screens whose row page opens directly, without the screen beneath it. */
    private val rowless: (String) -> Boolean = { false },
) {
    /** The addresses moved through, in order; [position] is the current one. */
    private val entries = mutableListOf(bar?.hash ?: "")
    // entries always holds at least one address, and position stays inside it, so
    // entries[position] is always valid.
    private var position = 0

    /** Show the route the address bar points at on startup. */
    fun start() {
        // With no bar or no address, the start page is left as it is.
        when (val route = bar?.hash?.let(Routes::parse)) {
            null, Route.Home -> {}
            // An account address does not reload: the bar falls back to Home.
            is Route.Account -> replace(Routes.hash(Route.Home))
            is Route.Legal -> {}
            else -> show(route)
        }
    }

    fun open(route: Route) {
        // The address is pushed after the stack moves. push skips it when it equals the current
        // entry.
        guard.guard { show(route); push(Routes.hash(route)) }
    }

    /** Open [route] over the current page, keeping the pages below it. */
    fun openOver(route: Route.Row) {
        guard.guard {
            nav.navigate(RowRoute(route.entity, route.pid))
            push(Routes.hash(route))
        }
    }

    fun openOver(route: Route.ScreenRow) {
        guard.guard {
            nav.navigate(
                ScreenRowRoute(route.name, route.pid, from = route.from, fromId = route.fromId)
            )
            push(Routes.hash(route))
        }
    }

    /**
     * Swap the current row page for [route] in place, so the stack keeps its
     * depth; does nothing unless a row page is on top.
     */
    fun step(route: Route.Row) {
        guard.guard {
            val top = nav.currentBackStackEntry ?: return@guard
            if (top.destination.hasRoute<RowRoute>()) {
                val current = top.toRoute<RowRoute>()
                nav.navigate(RowRoute(route.entity, route.pid)) {
                    // Only the current row is popped, so the depth stays the same and the page
                    // beneath is still there for back.
                    popUpTo(RowRoute(current.entity, current.pid)) { inclusive = true }
                }
                // The bar entry is overwritten, not pushed, so both histories keep their length.
                replace(Routes.hash(route))
            }
        }
    }

    /** Whether the page on top is a group landing. */
    private fun onGroupLanding(): Boolean =
        nav.currentBackStackEntry?.destination?.hasRoute<GroupRoute>() == true

    /** A menu entry opens a list over the group landing, or over Home with the rest dropped. */
    fun openFromMenu(entity: String) {
        guard.guard {
            nav.navigate(ListRoute(entity)) {
                // popUpTo without inclusive keeps Home itself. launchSingleTop stops a second copy
                // of the same list from being stacked on top.
                if (!onGroupLanding()) popUpTo(HomeRoute)
                launchSingleTop = true
            }
            push(Routes.hash(Route.List(entity)))
        }
    }

    /**
     * Replace the screen row page on top with [route], handing [saved] on to
     * the new page; does nothing unless a screen row page is on top.
     */
    fun replaceRow(route: Route.ScreenRow, saved: Boolean = false) {
        guard.guard {
            val top = nav.currentBackStackEntry ?: return@guard
            if (top.destination.hasRoute<ScreenRowRoute>()) {
                val current = top.toRoute<ScreenRowRoute>()
                nav.navigate(ScreenRowRoute(route.name, route.pid, saved, from = route.from, fromId = route.fromId)) {
                    popUpTo(current) { inclusive = true }
                }
                replace(Routes.hash(route))
            }
        }
    }

    /** Open a screen's row page directly over the group landing, or over Home. */
    fun openScreenRow(name: String, pid: String) {
        guard.guard {
            nav.navigate(ScreenRowRoute(name, pid)) {
                if (!onGroupLanding()) popUpTo(HomeRoute)
                launchSingleTop = true
            }
            push(Routes.hash(Route.ScreenRow(name, pid)))
        }
    }

    /** Open a screen over the group landing, or over Home with the rest dropped.
     *  The address bar moves with the navigation. */
    fun openScreen(name: String) {
        guard.guard {
            nav.navigate(ScreenRoute(name)) {
                if (!onGroupLanding()) popUpTo(HomeRoute)
                launchSingleTop = true
            }
            push(Routes.hash(Route.Screen(name)))
        }
    }

    /**
     * Swap the page on top for a screen or screen row page, without asking
     * the guard; other routes are ignored.
     */
    fun replaceScreen(route: Route) {
        val top = nav.currentBackStackEntry ?: return
        val next: Any = when (route) {
            is Route.Screen -> ScreenRoute(route.name)
            is Route.ScreenRow -> ScreenRowRoute(route.name, route.pid)
            else -> return
        }
        nav.navigate(next) {
            // Popping by destination id removes the top page whatever its route type.
            popUpTo(top.destination.id) { inclusive = true }
        }
        replace(Routes.hash(route))
    }

    /**
     * Run [then], then land on the landing page of [group] (`null` = Home).
     * The address bar moves too.
     */
    fun openLanding(group: String?, then: () -> Unit = {}) {
        guard.guard {
            // then runs inside the guarded block, before the stack moves.
            then()
            if (group == null) {
                nav.popBackStack(HomeRoute, false)
            } else {
                nav.navigate(GroupRoute(group)) {
                    popUpTo(HomeRoute)
                    launchSingleTop = true
                }
            }
            push(Routes.hash(if (group == null) Route.Home else Route.Group(group)))
        }
    }

    /** Drop back to Home without asking the guard; the stack and the address
     *  bar move together. */
    fun resetToLanding() {
        // The current bar entry becomes Home rather than a new one being pushed, so entries ahead
        // of it are kept.
        nav.popBackStack(HomeRoute, false)
        replace(Routes.hash(Route.Home))
    }

    /** Go back one page, asking the guard first. */
    fun back() = guard.guard {
        val previous = nav.previousBackStackEntry ?: return@guard
        // When the bar steps back, the stack is not touched here. onAddressChange then finds the
        // top page out of step with the address and shows the previous one, which is already on
        // the stack and is popped to.
        val address = hashOf(previous)
        // If the previous page is the entry before ours in the bar history,
        // go back through the bar so both histories agree.
        if (bar != null && position > 0 && entries[position - 1] == address) bar.back()
        else {
            nav.popBackStack()
            replace(address)
        }
    }

    /** Clear the current address, then run [proceed], asking the guard first. */
    fun leave(proceed: () -> Unit) = guard.guard { replace(""); proceed() }

    /**
     * The location changed from outside (the address bar): track it in the
     * history, and show it unless the page on top already stands for it.
     */
    fun onAddressChange(hash: String) {
        // An address that matches both neighbours counts as a back step.
        if (position > 0 && entries[position - 1] == hash) {
            // Back: the bar is already at the target — track, do not navigate.
            position--
        } else if (position + 1 < entries.size && entries[position + 1] == hash) {
            // Forward in our own history — track, do not navigate.
            position++
        } else {
            // A new address: the entries ahead of us are dropped.
            while (entries.size > position + 1) entries.removeAt(entries.lastIndex)
            entries.add(hash)
            position++
        }
        val target = Routes.parse(hash)
        // Act only when the page on top stands for another address; the guard
        // either restores the current address or shows the new one.
        val current = nav.currentBackStackEntry?.let { hashOf(it) }
        // Both sides go through Routes.hash, so an address written differently but parsing to the
        // top page's route causes no navigation. With an empty stack nothing is shown.
        if (current != null && current != Routes.hash(target)) {
            guard.guard({ replace(current) }) { show(target) }
        }
    }

    /**
     * Bring the stack to [route]: pop back to it when it is already in the
     * stack, otherwise build it above Home.
     */
    private fun show(route: Route) {
        // Entries without a parent, such as the root graph, are left out, so only pages are
        // matched.
        val visited = nav.currentBackStack.value.filter {
            it.destination.route != null && it.destination.parent != null
        }
        // The screen row case reads its route back from the matching entry, because the hash
        // leaves out the saved value that entry was opened with.
        if (visited.any { hashOf(it) == Routes.hash(route) }) {
            // The destination is already in the back-stack: pop to it in place.
            when (route) {
                is Route.List -> nav.popBackStack(ListRoute(route.entity), false)
                is Route.Row -> nav.popBackStack(RowRoute(route.entity, route.pid), false)
                is Route.Group -> nav.popBackStack(GroupRoute(route.name), false)
                is Route.Screen -> nav.popBackStack(ScreenRoute(route.name), false)
                // The newest entry standing for this address.
                is Route.ScreenRow -> nav.currentBackStack.value
                    .lastOrNull { hashOf(it) == Routes.hash(route) }
                    ?.let { nav.popBackStack(it.toRoute<ScreenRowRoute>(), false) }
                else -> nav.popBackStack(HomeRoute, false)
            }
            // Nothing is built once the route has been popped to.
            return
        }
        // Home and the overlays (account, legal) show on Home.
        if (route == Route.Home || route is Route.Account || route is Route.Legal) {
            // Account and legal have no page of their own, so the stack drops to Home.
            nav.popBackStack(HomeRoute, false)
            return
        }
        when (route) {
            is Route.Group -> nav.navigate(GroupRoute(route.name)) {
                popUpTo(HomeRoute); launchSingleTop = true
            }
            is Route.Screen -> nav.navigate(ScreenRoute(route.name)) {
                popUpTo(HomeRoute); launchSingleTop = true
            }
            is Route.List -> nav.navigate(ListRoute(route.entity)) {
                popUpTo(HomeRoute); launchSingleTop = true
            }
            // A row opens over its list, so going back shows the list.
            is Route.Row -> {
                val over = nav.currentBackStackEntry
                val listOpen = over?.destination?.hasRoute<ListRoute>() == true &&
                    over.toRoute<ListRoute>().entity == route.entity
                // The list is built above Home only when it is not already on top for this entity,
                // so an open list is not stacked twice.
                if (!listOpen) {
                    nav.navigate(ListRoute(route.entity)) { popUpTo(HomeRoute) }
                }
                nav.navigate(RowRoute(route.entity, route.pid))
            }
            // A screen row opens over its screen, except on rowless screens,
            // where it opens directly above Home.
            is Route.ScreenRow -> {
                if (rowless(route.name)) {
                    nav.navigate(ScreenRowRoute(route.name, route.pid)) {
                        popUpTo(HomeRoute); launchSingleTop = true
                    }
                } else {
                    val over = nav.currentBackStackEntry
                    val screenOpen = over?.destination?.hasRoute<ScreenRoute>() == true &&
                        over.toRoute<ScreenRoute>().name == route.name
                    if (!screenOpen) {
                        nav.navigate(ScreenRoute(route.name)) { popUpTo(HomeRoute) }
                    }
                    nav.navigate(ScreenRowRoute(route.name, route.pid, from = route.from, fromId = route.fromId))
                }
            }
            else -> {}
        }
    }

    private fun push(hash: String) {
        // Without a bar the history keeps its single entry. An address equal to the current one is
        // not pushed, so the bar never holds two equal entries in a row that a back step would not
        // move between.
        if (bar != null && entries[position] != hash) {
            bar.push(hash)
            // A new entry drops the ones ahead of it.
            while (entries.size > position + 1) entries.removeAt(entries.lastIndex)
            entries.add(hash)
            position++
        }
    }

    private fun replace(hash: String) {
        if (bar == null) return
        bar.replace(hash)
        // Overwriting the current entry keeps back and forward matching in step with what the bar
        // shows.
        entries[position] = hash
    }

    companion object {
        /** The address a back-stack entry stands for. */
        fun hashOf(entry: NavBackStackEntry): String {
            val d = entry.destination
            // Any destination not matched below, Home included, maps to the Home address.
            return when {
                d.hasRoute<GroupRoute>() -> Routes.hash(Route.Group(entry.toRoute<GroupRoute>().group))
                d.hasRoute<ScreenRoute>() -> Routes.hash(Route.Screen(entry.toRoute<ScreenRoute>().name))
                d.hasRoute<ScreenRowRoute>() -> entry.toRoute<ScreenRowRoute>().let {
                    Routes.hash(Route.ScreenRow(it.name, it.pid, it.from, it.fromId))
                }
                d.hasRoute<ListRoute>() -> Routes.hash(Route.List(entry.toRoute<ListRoute>().entity))
                d.hasRoute<RowRoute>() -> entry.toRoute<RowRoute>().let {
                    Routes.hash(Route.Row(it.entity, it.pid))
                }
                else -> Routes.hash(Route.Home)
            }
        }
    }
}
