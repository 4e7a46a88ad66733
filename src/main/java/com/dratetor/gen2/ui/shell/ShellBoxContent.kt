/*
 * Lays out the app shell inside a BoxWithConstraints: an app bar above a body that pairs one
 * navigation menu with the active screen, with the loading bar, notices and document viewer
 * layered on top. The available width picks the body layout. Below PhoneWidth the menu sits in a
 * modal drawer driven by DrawerState; otherwise it is a fixed-width leading column that the
 * collapsed flag shows or hides. The menu and the screen are each defined once as composable
 * lambdas and invoked only in the branch that applies, and the app bar's open flag follows the
 * same split.
 */
package com.dratetor.gen2.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.common.LoadingBar
import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.composite.CompositeRegistry
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.document.DocumentViewerHost
import com.dratetor.gen2.ui.menu.MenuEntry
import com.dratetor.gen2.ui.menu.MenuScreen
import com.dratetor.gen2.ui.menu.MenuSelection
import com.dratetor.gen2.ui.menu.OfferedMenu
import com.dratetor.gen2.ui.nav.Navigator
import com.dratetor.gen2.ui.scout.ScoutHost
import com.dratetor.gen2.ui.scout.ScoutRepository
import com.dratetor.gen2.ui.sphere.SphereHost
import com.dratetor.gen2.ui.theme.LocalAppTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Composable
internal fun BoxWithConstraintsScope.shellBoxContent(
    notices: Notices,
    shownTab: String?,
    tabState: MutableState<String?>,
    setOpen: (List<String>) -> Unit,
    selection: MenuSelection,
    openScreen: (String) -> Unit,
    openTable: (String) -> Unit,
    menuEntries: Map<String, List<MenuEntry>>,
    closeDrawer: () -> Job,
    navigator: Navigator,
    offeredState: State<OfferedMenu>,
    openState: MutableState<List<String>>,
    navController: NavHostController,
    viewModel: ShellViewModel,
    composites: CompositeRegistry,
    registry: EntityRegistry,
    scouts: ScoutRepository,
    scoutHost: ScoutHost,
    sphereHost: SphereHost,
    sessionState: State<Session?>,
    scope: CoroutineScope,
    scoutScreen: MenuScreen?,
    entryState: State<NavBackStackEntry?>,
    drawer: DrawerState,
    goHome: () -> Unit,
    account: AccountActions,
    // The desktop menu's collapsed flag; also decides whether the menu counts as open off phones.
    collapsedState: MutableState<Boolean>,
    stockTakeState: State<StockTakeProgress?>,
    unreadState: State<Int>,
) {
    // Recomputed whenever the constraints change, so a resize that crosses PhoneWidth flips the
    // whole body layout.
    val phone = maxWidth < PhoneWidth
    // Captured so the drawer sheet's width cap can use the measured width. For example, a
    // 360dp-wide screen caps the sheet at 306dp.
    val width = maxWidth
    val chrome = LocalAppTheme.current.chrome
    // One menu column/drawer sheet, built once and hosted in whichever container the current
    // screen size calls for — see the Row/ModalNavigationDrawer below.
    val menu = @Composable { modifier: Modifier ->
        shellDrawer(
            shownTab, tabState, setOpen,
            selection, openScreen, openTable, menuEntries, closeDrawer,
            navigator, offeredState, openState, modifier,
        )
    }
    // The active screen, hosted in the same containers as the menu.
    val screen = @Composable {
        // Only one branch calls this lambda, so a layout switch composes the nav host afresh in
        // the other container.
        navHostContent(
            navController, viewModel, offeredState, navigator, composites, registry,
            scouts, scoutHost, sphereHost, sessionState, scope, scoutScreen, entryState,
        )
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // The App Bar's menu button drives the phone's drawer or the desktop's rail, per [phone].
        val sessionValue = sessionState.value
        // For example, a collapsed desktop menu gives menuOpen = false, whatever the drawer's
        // state is.
        val menuOpen = if (phone) drawer.isOpen else !collapsedState.value
        // The toggle is remembered per phone/scope/drawer combination, so it keeps the same lambda
        // identity for AppBar across recompositions until one of those changes.
        val closeMenu = remember(phone, scope, drawer) { { onDrawerClick(phone, scope, drawer, collapsedState) } }
        val stockTakeStrip = stockTakeState.value
        // Reading the offered menu here recomposes the bar when the offer changes. AppBar gets
        // null whenever "StockCount" isn't offered.
        val openStockCount = if (offeredState.value.offersScreen("StockCount")) {
            remember(navigator) { { navigator.openScreen("StockCount") } }
        } else {
            null
        }
        // The bar sits above the body Box in the Column, so the drawer overlay on phones starts
        // below it.
        AppBar(sessionValue, phone, menuOpen, closeMenu, goHome, stockTakeStrip, openStockCount, unreadState.value, account)
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            if (phone) {
                // The menu is an overlay drawer over the content; gestures only work while it is open.
                val gesturesEnabled = drawer.isOpen
                // With gestures off while the drawer is closed, it can be opened only through the
                // menu button's closeMenu path, though it can still be swiped shut.
                ModalNavigationDrawer(
                    drawerState = drawer,
                    gesturesEnabled = gesturesEnabled,
                    drawerContent = {
                        ModalDrawerSheet(
                            // An inset margin around the sheet, except at its trailing edge.
                            modifier = Modifier
                                .padding(start = 8.dp, top = 8.dp, end = 0.dp, bottom = 8.dp)
                                // At most 85% of the screen width, then DrawerWidth.
                                .widthIn(max = width * 0.85f)
                                .width(DrawerWidth),
                            drawerShape = RoundedCornerShape((LocalAppTheme.current.tokens.radius * 2).dp),
                            drawerContainerColor = chrome.drawer,
                        ) {
                            // fillMaxHeight stretches the menu to the sheet's full height,
                            // matching the desktop column.
                            menu(Modifier.fillMaxHeight())
                        }
                    },
                ) {
                    // The content stays composed underneath the drawer, which overlays it rather
                    // than pushing it aside.
                    screen()
                }
            } else {
                // Wider layouts: the menu is a full-height column at the leading edge, hidden while
                // collapsed and followed by the theme's optional edge divider, with the content beside it.
                Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // While collapsed, neither the menu nor the divider is emitted, so the
                    // weighted content box below takes the full row width.
                    if (!collapsedState.value) {
                        menu(Modifier.width(DrawerWidth).fillMaxHeight().background(chrome.drawer))
                        chrome.drawerEdge?.let { VerticalDivider(color = it) }
                    }
                    // weight(1f) gives the screen whatever width remains after the DrawerWidth
                    // column and the divider.
                    Box(Modifier.weight(1f).fillMaxHeight()) {
                        screen()
                    }
                }
            }

            // Declared after the body in the Box, so it draws over both the screen and an open
            // phone drawer, pinned at top centre.
            LoadingBar(Modifier.align(Alignment.TopCenter))
        }
    }
    // Placed in the outer constraints scope after the Column, so notices draw over the app bar and
    // body alike, anchored at the bottom.
    notices.Host(Modifier.align(Alignment.BottomCenter))
    // Emitted last, so anything it shows layers above every other part of the shell.
    DocumentViewerHost()
}
