/*
 * Builds the signed-in app shell: ShellContent wraps the main shell content in a shortcut layer
 * and a constraint-aware box, then adds the leave-guard dialog and three dialogs that appear only
 * while their state holders say so. The state holders are created by the caller and passed in, and
 * the small private accessors here only read or write their values. openFeedback fills the
 * messages holder, which makes the messages dialog appear on the next composition. leaveAndSignOut
 * and goHomeAndClear route through the Navigator and pass it the clearing steps as callbacks.
 * canEditTable and canOpenComposite are yes/no gates over the offered menu.
 */
package com.dratetor.gen2.ui.shell

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dratetor.gen2.ui.auth.ConnectedAppsDialog
import com.dratetor.gen2.ui.auth.Session
import com.dratetor.gen2.ui.auth.SignInSecurityDialog
import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.composite.CompositeRegistry
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.guard.LeaveGuard
import com.dratetor.gen2.ui.guard.LeaveGuardDialog
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.menu.MenuEntry
import com.dratetor.gen2.ui.menu.MenuScreen
import com.dratetor.gen2.ui.menu.MenuSelection
import com.dratetor.gen2.ui.menu.OfferedMenu
import com.dratetor.gen2.ui.messages.FeedbackContext
import com.dratetor.gen2.ui.messages.MessagesDialog
import com.dratetor.gen2.ui.messages.MessagesStart
import com.dratetor.gen2.ui.messages.ShownErrors
import com.dratetor.gen2.ui.nav.Navigator
import com.dratetor.gen2.ui.scout.SavedScout
import com.dratetor.gen2.ui.scout.ScoutHost
import com.dratetor.gen2.ui.scout.ScoutRepository
import com.dratetor.gen2.ui.sphere.SphereHost
import com.dratetor.gen2.ui.update.UpdateState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A read through these helpers inside a composable still counts as a State read, so the calling
 * scope recomposes when the holder's value changes.
 */
private fun currentSession(state: State<Session?>) = state.value
private fun offeredMenu(state: State<OfferedMenu>) = state.value
private fun unreadCount(state: State<Int>) = state.value
private fun stockTakeProgress(state: State<StockTakeProgress>) = state.value
private fun updateStateOf(state: State<UpdateState>) = state.value
private fun currentEntry(state: State<NavBackStackEntry?>) = state.value
private fun savedScouts(state: State<List<SavedScout>>) = state.value
private fun isCollapsed(state: MutableState<Boolean>) = state.value
private fun setCollapsed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun openItems(state: MutableState<List<String>>) = state.value
private fun setOpenItems(state: MutableState<List<String>>, items: List<String>) {
    state.value = items
}
private fun currentTab(state: MutableState<String>) = state.value
private fun setCurrentTab(state: MutableState<String>, tab: String) {
    state.value = tab
}
/**
 * Starts the drawer's suspending close in scope and returns the Job at once, so callers do not
 * wait for the close animation.
 */
private fun closeDrawerJob(scope: CoroutineScope, drawer: DrawerState) =
    scope.launch { drawer.close() }
private fun goHomeAndClear(
    closeDrawer: () -> Job,
    navigator: Navigator,
    setOpen: (List<String>) -> Unit,
) {
    // The drawer close is only started, not awaited, before navigation begins.
    closeDrawer()
    // The open items are cleared inside the callback given to openLanding, so they are reset when
    // the navigator runs it, not before the call.
    navigator.openLanding(null) { setOpen(emptyList()) }
}
private fun showSecurity(state: MutableState<Boolean>) = state.value
private fun setShowSecurity(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun showConnectedApps(state: MutableState<Boolean>) = state.value
private fun setShowConnectedApps(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun messagesOf(state: MutableState<Pair<MessagesStart, FeedbackContext?>?>) = state.value
private fun setMessages(
    state: MutableState<Pair<MessagesStart, FeedbackContext?>?>,
    value: Pair<MessagesStart, FeedbackContext?>?,
) {
    state.value = value
}
internal fun openFeedback(
    registry: EntityRegistry,
    composites: CompositeRegistry,
    shownErrors: ShownErrors,
    entryState: State<NavBackStackEntry?>,
    offeredState: State<OfferedMenu>,
    sessionState: State<Session?>,
    messagesState: MutableState<Pair<MessagesStart, FeedbackContext?>?>,
) {
    // The session is read once; when nobody is signed in, pid is null and describeEntry gets null.
    val session = sessionState.value
    setMessages(
        messagesState,
        MessagesStart.FEEDBACK to FeedbackContext(
            describeEntry(currentEntry(entryState), offeredMenu(offeredState), registry, composites, session?.pid),
            shownErrors.lines(),
        ),
    )
}
internal fun leaveAndSignOut(
    navigator: Navigator,
    scouts: ScoutRepository,
    viewModel: ShellViewModel,
) {
    // Forgetting saved scouts and signing out both run inside the leave callback, scouts first, so
    // neither happens unless the navigator runs it.
    navigator.leave {
        scouts.forget()
        viewModel.signOut()
    }
}

// A table is editable when it is offered and the session is master or holds the table's write code.
internal fun canEditTable(
    held: Set<String>,
    offeredState: State<OfferedMenu>,
    sessionState: State<Session?>,
    spec: EntitySpec,
): Boolean = offeredMenu(offeredState).offersTable(spec.name) &&
    (sessionState.value?.master == true || spec.writeCode in held)

// Only offered, registered and non-singular composite screens can be opened.
private fun canOpenComposite(
    composites: CompositeRegistry,
    offeredState: State<OfferedMenu>,
    name: String,
): Boolean = offeredMenu(offeredState).offersScreen(name) &&
    composites.find(name)?.let { !it.singular } == true

/**
 * Most parameters are only forwarded to shellBoxContent; guard and the security, connected-apps
 * and messages holders are used directly here.
 */
@Composable
internal fun ShellContent(
    guard: LeaveGuard,
    viewModel: ShellViewModel,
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
    collapsedState: MutableState<Boolean>,
    stockTakeState: State<StockTakeProgress?>,
    unreadState: State<Int>,
    securityState: MutableState<Boolean>,
    connectedAppsState: MutableState<Boolean>,
    messagesState: MutableState<Pair<MessagesStart, FeedbackContext?>?>,
) {
    // The shortcut layer spans the whole shell, and shellBoxContent runs inside the
    // BoxWithConstraints scope, where the available size is known.
    ShortcutLayer(Modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Arguments are positional and must match shellBoxContent's parameter order, which
            // differs from this function's: viewModel comes after navController here.
            shellBoxContent(
                notices, shownTab, tabState, setOpen, selection, openScreen, openTable, menuEntries,
                closeDrawer, navigator, offeredState, openState, navController, viewModel, composites,
                registry, scouts, scoutHost, sphereHost, sessionState, scope, scoutScreen, entryState,
                drawer, goHome, account, collapsedState, stockTakeState, unreadState,
            )
        }
    }
    // Composed on every pass with no state check here, unlike the dialogs below.
    LeaveGuardDialog(guard)

    if (showSecurity(securityState)) {
        // The dismiss lambda is remembered with no key, so it stays bound to the securityState it
        // first captured; it is rebuilt only after the dialog leaves composition and comes back.
        val onDismiss = remember { { setShowSecurity(securityState, false) } }
        // Keyed on viewModel, so the bound confirmSecurity reference is made again only when the
        // view model instance changes.
        SignInSecurityDialog(onDismiss, remember(viewModel) { viewModel::confirmSecurity })
    }
    if (showConnectedApps(connectedAppsState)) {
        val onDismiss = remember { { setShowConnectedApps(connectedAppsState, false) } }
        ConnectedAppsDialog(onDismiss)
    }
    // The dialog shows while the holder is non-null; the pair gives the starting view and an
    // optional feedback context, which openFeedback fills.
    messagesOf(messagesState)?.let { (startWith, feedback) ->
        val session = currentSession(sessionState)
        // Without a session or checkpoints this gives an empty set; toSet also drops duplicate
        // checkpoints.
        val checkpoints = (session?.checkpoints ?: emptyList()).toSet()
        val onDismiss = remember(viewModel) { { onMessagesClosed(viewModel, messagesState) } }
        val onReport = remember(viewModel) { viewModel::reportFeedback }
        MessagesDialog(startWith, feedback, checkpoints, onDismiss, onReport)
    }
}
