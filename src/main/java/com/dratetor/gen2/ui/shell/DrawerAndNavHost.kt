package com.dratetor.gen2.ui.shell

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.dratetor.gen2.ui.composite.CompositeRegistry
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.menu.MenuDrawer
import com.dratetor.gen2.ui.menu.MenuEntry
import com.dratetor.gen2.ui.menu.MenuScreen
import com.dratetor.gen2.ui.menu.MenuSelection
import com.dratetor.gen2.ui.menu.OfferedMenu
import com.dratetor.gen2.ui.nav.GroupRoute
import com.dratetor.gen2.ui.nav.HomeRoute
import com.dratetor.gen2.ui.nav.ListRoute
import com.dratetor.gen2.ui.nav.Navigator
import com.dratetor.gen2.ui.nav.RowRoute
import com.dratetor.gen2.ui.nav.ScreenRoute
import com.dratetor.gen2.ui.nav.ScreenRowRoute
import com.dratetor.gen2.ui.platform.SystemBack
import com.dratetor.gen2.ui.scout.ScoutHost
import com.dratetor.gen2.ui.scout.ScoutRepository
import com.dratetor.gen2.ui.sphere.SphereHost
import kotlinx.coroutines.Job

// This file holds one section of the Shell composition: the navigation drawer and the
// navigation host with its routes. The route bodies it calls are declared in other files:
//   fun LandingPage(offered: OfferedMenu, group: String?, navigator: Navigator) (LandingPage.kt)
//   fun AnimatedContentScope.screenEntry(...) and rowEntry(...) (ScreenEntries.kt)
//   fun AnimatedContentScope.entityListEntry(...) and entityRowEntry(...) (TableEntries.kt)

// The navigation drawer: menu tabs, open categories, screen/table picks and entry picks.
@Composable
internal fun shellDrawer(
    shownTab: String?,
    tab: MutableState<String?>,
    setOpen: (List<String>) -> Unit,
    selection: MenuSelection,
    openScreen: (String) -> Unit,
    openTable: (String) -> Unit,
    menuEntries: Map<String, List<MenuEntry>>,
    closeDrawer: () -> Job,
    navigator: Navigator,
    offered: State<OfferedMenu>,
    openState: MutableState<List<String>>,
    modifier: Modifier,
) {
    // The drawer shows shownTab, but a tab pick writes only tab, so what is shown can differ from
    // what was last picked. A table pick passes on only the table's name.
    MenuDrawer(
        offered = offered.value,
        shownTab = shownTab,
        onTab = { tab.value = it },
        open = openState.value,
        onOpen = setOpen,
        selection = selection,
        onScreen = { openScreen(it.name) },
        onTable = { openTable(it.name) },
        modifier = modifier,
        entries = menuEntries,
        onEntry = { screen, entry ->
            closeDrawer()
            // Open the picked entry's row on its screen.
            navigator.openScreenRow(screen.name, entry.key)
        },
    )
}

/**
 * Menu, session and current entry arrive as State holders, not values. The route lambdas read
 * offered.value themselves, so a changed menu recomposes the shown destination.
 */
@Composable
internal fun navHostContent(
    navController: NavHostController,
    viewModel: ShellViewModel,
    offered: State<OfferedMenu>,
    navigator: Navigator,
    composites: CompositeRegistry,
    registry: EntityRegistry,
    scouts: ScoutRepository,
    scoutHost: ScoutHost,
    sphereHost: SphereHost,
    session: State<com.dratetor.gen2.ui.auth.Session?>,
    scope: kotlinx.coroutines.CoroutineScope,
    scoutScreen: MenuScreen?,
    entry: State<NavBackStackEntry?>,
) {
    // HomeRoute is the start destination and so the bottom of the back stack; there
    // previousBackStackEntry is null and System Back is left to the platform.
    NavHost(
        navController = navController,
        startDestination = HomeRoute,
        modifier = Modifier.fillMaxSize(),
    ) {
        // Passing a null group shows the landing page without narrowing it to a group.
        composable<HomeRoute> { LandingPage(offered.value, group = null, navigator = navigator) }
        // The group route shows the landing page narrowed to the route's group.
        composable<GroupRoute> { entry ->
            LandingPage(offered.value, group = entry.toRoute<GroupRoute>().group, navigator = navigator)
        }
        // Each route body gets this destination's AnimatedContentScope as "this" and its
        // back-stack entry as "it", from which the route's arguments are read.
        composable<ScreenRoute> { screenEntry(composites, registry, scouts, scoutHost, sphereHost, navigator, viewModel, session, offered, scope, it) }
        composable<ScreenRowRoute> { rowEntry(composites, registry, scouts, scoutHost, navigator, offered, scoutScreen, it) }
        // List and row routes need only the entity registry, not the composite or scout sources.
        composable<ListRoute> { entityListEntry(registry, navigator, offered, it) }
        composable<RowRoute> { entityRowEntry(registry, navigator, offered, it) }
    }
    // System Back navigates back only when there is a current entry with another one beneath it.
    SystemBack(enabled = entry.value != null && navController.previousBackStackEntry != null) { navigator.back() }
}
