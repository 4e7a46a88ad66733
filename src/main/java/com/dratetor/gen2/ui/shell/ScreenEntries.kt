/*
 * Two composable navigation destinations that turn a back-stack entry into a screen. screenEntry
 * decodes a ScreenRoute name, finds it in the offered menu and dispatches by screen kind to a
 * scout, dashboard, day book, sphere, assistant or composite form or list screen, ending at
 * NotHereYet. rowEntry decodes a ScreenRowRoute and shows the scout screen or a composite form for
 * one row. Both read offered menu state, so they recompose when the menu changes. Navigation
 * callbacks are wrapped in remember, keyed on what they capture.
 */
package com.dratetor.gen2.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import com.dratetor.gen2.ui.assistant.AssistantScreen
import com.dratetor.gen2.ui.assistant.assistantTopics
import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.composite.CompositeFormScreen
import com.dratetor.gen2.ui.composite.CompositeListScreen
import com.dratetor.gen2.ui.composite.CompositeRegistry
import com.dratetor.gen2.ui.composite.CompositeSource
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.dashboards.DashboardScreen
import com.dratetor.gen2.ui.daybook.DayBookScreen
import com.dratetor.gen2.ui.generated.dashboardSpecs
import com.dratetor.gen2.ui.generated.dayBookSpecs
import com.dratetor.gen2.ui.generated.sphereSpec
import com.dratetor.gen2.ui.menu.MenuScreen
import com.dratetor.gen2.ui.menu.OfferedMenu
import com.dratetor.gen2.ui.menu.ScreenKind
import com.dratetor.gen2.ui.nav.Navigator
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.nav.ScreenRoute
import com.dratetor.gen2.ui.nav.ScreenRowRoute
import com.dratetor.gen2.ui.scout.ScoutHost
import com.dratetor.gen2.ui.scout.ScoutRepository
import com.dratetor.gen2.ui.scout.ScoutScreen
import com.dratetor.gen2.ui.sphere.SphereHost
import com.dratetor.gen2.ui.sphere.SphereScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Each kind branch also needs its own spec. A kind whose spec is absent falls through to the
 * composite check, and then to NotHereYet.
 */
@Composable
internal fun AnimatedContentScope.screenEntry(
    composites: CompositeRegistry,
    registry: EntityRegistry,
    scouts: ScoutRepository,
    scoutHost: ScoutHost,
    sphereHost: SphereHost,
    navigator: Navigator,
    viewModel: ShellViewModel,
    sessionState: State<Session?>,
    offeredState: State<OfferedMenu>,
    scope: CoroutineScope,
    backStackEntry: NavBackStackEntry,
) {
    val name = backStackEntry.toRoute<ScreenRoute>().name
    val offered = offeredState.value
    // A route with no offered screen shows nothing.
    val screen = offered.composites.firstOrNull { it.name == name } ?: return
    val spec = composites.find(name)
    // root is null when there is no composite spec or the registry lacks its root entity; either
    // case skips the composite branch.
    val root = spec?.let { registry.find(it.root) }
    val scout = scouts.spec
    val sphere = sphereSpec

    // Pick the screen by its declared kind; plain composites fall through to a form or a list.
    when {
        screen.kind == ScreenKind.SCOUT && scout != null ->
            ScoutScreen(scout, null, scoutHost)

        screen.kind == ScreenKind.DASHBOARD && dashboardSpecs[name] != null -> {
            DashboardScreen(dashboardSpecs.getValue(name))
        }

        screen.kind == ScreenKind.DAYBOOK && dayBookSpecs[name] != null -> {
            val dbSpec = dayBookSpecs.getValue(name)
            val menu = offeredState.value
            // The bound reference is rebuilt only when the menu value changes, so DayBookScreen
            // gets a stable function between menu updates.
            val offersScreen = remember(menu) { menu::offersScreen }

            // A consumed entry is opened over the current screen as a ScreenRow of the target
            // screen and pid.
            val onConsume = remember(navigator) {
                { target: String, pid: String -> navigator.openOver(Route.ScreenRow(target, pid)); Unit }
            }
            DayBookScreen(dbSpec, offersScreen, onConsume)
        }

        screen.kind == ScreenKind.SPHERE && sphere != null -> {
            SphereScreen(sphere, sphereHost)
        }

        screen.kind == ScreenKind.ASSISTANT ->
            AssistantScreen(offered.assistantTopics())

        spec != null && root != null ->
            if (spec.singular) {
                // With no session, pid is null and the form gets no row id.
                val pid = sessionState.value?.pid
                // The written record is ignored. The save runs as a coroutine in scope rather than
                // inside the callback.
                val onWritten = remember(scope, viewModel) {
                    { _: JsonObject? -> scope.launch { viewModel.saveFormRecord() }; Unit }
                }
                // A singular form has no other row to move to.
                val ignoreRow = remember { { _: String -> } }
                // false fills the slot that rowEntry fills with route.saved, and null the back
                // callback.
                CompositeFormScreen(spec, root, pid, false, onWritten, null, ignoreRow)
            } else {
                // openRow pushes a route for an existing pid. addNew pushes one with a null pid,
                // which rowEntry treats as creating a row.
                val openRow = remember(navigator, name) {
                    { pid: String -> navigator.open(Route.ScreenRow(name, pid)) }
                }
                val addNew = remember(navigator, name) {
                    { navigator.open(Route.ScreenRow(name, null)) }
                }
                CompositeListScreen(spec, root, openRow, addNew)
            }

        else -> NotHereYet(screen)
    }
}

/**
 * Renders nothing when the route names neither the scout screen nor an offered, non-singular
 * composite.
 */
@Composable
internal fun AnimatedContentScope.rowEntry(
    composites: CompositeRegistry,
    registry: EntityRegistry,
    scouts: ScoutRepository,
    scoutHost: ScoutHost,
    navigator: Navigator,
    offeredState: State<OfferedMenu>,
    scoutScreen: MenuScreen?,
    backStackEntry: NavBackStackEntry,
) {
    val route = backStackEntry.toRoute<ScreenRowRoute>()
    val offered = offeredState.value
    // Singular composites are dropped here, so they are shown only through screenEntry.
    val formSpec = composites.find(route.name)
        ?.takeIf { offered.offersScreen(it.name) && !it.singular }
    val scout = scouts.spec
    val name = route.name
    // The scout screen takes precedence over a composite of the same name.
    if (scoutScreen?.name == name && scout != null) {
        ScoutScreen(scout, route.pid, scoutHost)
        return
    }
    // A null pid means creating a row. For example, ScreenRow(name, null) on a spec with create
    // false renders nothing.
    if (formSpec == null || (route.pid == null && !formSpec.create)) return
    val root = registry.find(formSpec.root)
    // A source is built only when both from and fromId are present.
    val source = if (route.from != null && route.fromId != null) {
        CompositeSource(route.from, route.fromId)
    } else {
        null
    }
    val onBack = remember(navigator) { navigator::back }
    // For example, when a create with a null route pid writes {"pid":"42"}, the route is replaced
    // with ScreenRow(name, "42"). Writes to an existing row leave the route as it is.
    val onWritten = remember(route, navigator, formSpec) {
        { written: JsonObject? ->
            val pid = (written?.get("pid") as? JsonPrimitive)?.content
            // A newly created row switches to its own route once it has a pid.
            if (route.pid == null && pid != null) {
                navigator.replaceRow(Route.ScreenRow(formSpec.name, pid), true)
            }
            Unit
        }
    }
    // Swaps the current row route for the given pid, using replaceRow without its second argument.
    val onCreateAnother = remember(navigator, formSpec) {
        { pid: String -> navigator.replaceRow(Route.ScreenRow(formSpec.name, pid)); Unit }
    }
    CompositeFormScreen(formSpec, root, route.pid, route.saved, onWritten, onBack, onCreateAnother, source)
}
