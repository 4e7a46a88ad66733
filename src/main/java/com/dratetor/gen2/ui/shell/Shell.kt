package com.dratetor.gen2.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.PermanentDrawerSheet
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.common.LocalNotices
import com.dratetor.gen2.ui.composite.CompositeHost
import com.dratetor.gen2.ui.composite.CompositeRegistry
import com.dratetor.gen2.ui.composite.LocalCompositeHost
import com.dratetor.gen2.ui.crud.CrudHost
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.crud.LocalCrudHost
import com.dratetor.gen2.ui.crud.windowWidth
import com.dratetor.gen2.ui.data.DataAccess
import com.dratetor.gen2.ui.data.HistoryReader
import com.dratetor.gen2.ui.data.LocalDataAccess
import com.dratetor.gen2.ui.generated.menuSpec
import com.dratetor.gen2.ui.guard.LeaveGuard
import com.dratetor.gen2.ui.guard.LocalLeaveGuard
import com.dratetor.gen2.ui.keys.LocalShortcutHost
import com.dratetor.gen2.ui.menu.MenuEntry
import com.dratetor.gen2.ui.menu.MenuPreferences
import com.dratetor.gen2.ui.menu.MenuScreen
import com.dratetor.gen2.ui.menu.ScreenKind
import com.dratetor.gen2.ui.messages.FeedbackContext
import com.dratetor.gen2.ui.messages.MessagesStart
import com.dratetor.gen2.ui.messages.LocalShownErrors
import com.dratetor.gen2.ui.messages.ShownErrors
import com.dratetor.gen2.ui.nav.Navigator
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.platform.addressBar
import com.dratetor.gen2.ui.platform.openWindow
import com.dratetor.gen2.ui.platform.readerTimeZone
import com.dratetor.gen2.ui.scout.ScoutHost
import com.dratetor.gen2.ui.scout.ScoutRepository
import com.dratetor.gen2.ui.sphere.SphereHost
import com.dratetor.gen2.ui.theme.compactDensity
import com.dratetor.gen2.ui.theme.LocalWindowDensity
import com.dratetor.gen2.ui.update.AppUpdates
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/** Name of the stock-count screen. */
private const val STOCK_COUNT_SCREEN = "StockCount"

/** The window width from which the shell no longer counts as phone-sized. */
internal val PhoneWidth = 600.dp
/** The width of the navigation drawer. */
internal val DrawerWidth = 260.dp

/**
 * The signed-in shell: the navigation drawer built from the offered menu and the content
 * beside it.
 *
 * Selection is navigation state, not data, so it lives here rather than in the view model.
 */
@Composable
fun Shell(viewModel: ShellViewModel = koinViewModel()) {
    // The layers below read these holders themselves, so only they recompose on a change.
    val sessionState = viewModel.session.collectAsStateWithLifecycle()
    val session by sessionState
    val offeredState = viewModel.offered.collectAsStateWithLifecycle()
    val offered by offeredState
    val unreadState = viewModel.unread.collectAsStateWithLifecycle()
    val stockTakeState = viewModel.stockTake.collectAsStateWithLifecycle()
    val updateState by koinInject<AppUpdates>().updates.collectAsStateWithLifecycle()
    val registry: EntityRegistry = koinInject()
    val composites: CompositeRegistry = koinInject()
    val navController = rememberNavController()
    val entryState = navController.currentBackStackEntryAsState()
    val entry by entryState
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // One guard and one notices holder for the lifetime of the shell.
    val guard = remember { LeaveGuard() }
    val notices = remember { Notices() }
    // Not keyed: one instance for the lifetime of the shell.
    val shownErrors = remember { ShownErrors() }
    // The keyboard shortcut host, if there is one.
    val shortcuts = LocalShortcutHost.current
    // The platform's address bar, if it has one.
    val bar = remember { addressBar() }
    val scouts: ScoutRepository = koinInject()
    val savedScouts by scouts.mine.collectAsStateWithLifecycle()

    // Whether a screen is a Scout is read from the menu spec bundled into the application.
    val navigator = remember(navController) {
        Navigator(navController, bar, guard) { name ->
            menuSpec.screens.any { it.name == name && it.kind == ScreenKind.SCOUT }
        }
    }
    // The address bar listener is removed when this effect leaves or the navigator changes, so a
    // replaced navigator never receives moves. Without a bar, nothing is subscribed and `stop`
    // stays null.
    DisposableEffect(navigator) {
        val stop = bar?.onChange(navigator::onAddressChange)
        onDispose { stop?.invoke() }
    }
    // Runs once per navigator instance, after it is remembered for the current nav controller.
    LaunchedEffect(navigator) { navigator.start() }

    // A new back stack entry starts a new screen for the shortcut host.
    val entryId = entry?.id
    // Keyed on the back stack entry id, so every new entry counts as a new screen, even one with
    // the same route. It does nothing when there is no shortcut host.
    LaunchedEffect(entryId) { shortcuts?.newScreen() }

    // Read from preferences once; afterwards the toggle below keeps state and preferences in step.
    val collapsedState = remember { mutableStateOf(MenuPreferences.collapsed()) }
    // The open drawer sections, persisted like the collapsed flag.
    val openState = remember { mutableStateOf(MenuPreferences.openSections()) }
    var open by openState
    // Not keyed: it only writes the state and preferences, so one instance serves the whole shell.
    val setOpen: (List<String>) -> Unit = remember {
        { next: List<String> ->
            open = next
            MenuPreferences.setOpenSections(next)
        }
    }

    // The Scout screen is read from the menu rather than held in code, so tenants that do not
    // offer one are unaffected.
    val scoutScreen = offered.composites.firstOrNull { it.kind == ScreenKind.SCOUT }
    val sessionPid = session?.pid
    val sessionTenant = session?.tenantCode
    val sessionCheckpoints = session?.checkpoints.orEmpty()

    // Refresh when the menu is offered, on a different file, or a different account.
    LaunchedEffect(sessionPid, sessionTenant, scoutScreen?.name) {
        // Without a Scout screen in the menu, no refresh is made.
        if (scoutScreen != null) scouts.refreshMine()
    }

    // The saved scouts, listed under the Scout screen's menu entry.
    val menuEntries = if (scoutScreen == null) {
        emptyMap()
    } else {
        // Keyed by the Scout screen's name; each saved scout becomes an entry of its pid and name.
        mapOf(scoutScreen.name to savedScouts.map { MenuEntry(it.pid, it.name) })
    }

    // The selected tab follows the screen: it starts at the screen's tab, or the first tab.
    val selection = selectionOf(entry)
    // Without a selected screen, or when its tab is unknown, this falls back to the first offered
    // tab.
    val initialTab = selection.screen?.let { offered.tabOfScreen(it) } ?: offered.firstTab
    // Keyed on `initialTab`, so moving to a screen on another tab resets the selection. A tab
    // picked by hand holds until then.
    val tabState = remember(initialTab) { mutableStateOf(initialTab) }
    val shownTab = offered.shownTab(tabState.value)

    // A destination the offered menu no longer includes goes back to the landing page.
    val stillOffered = isOffered(entry, offered)
    // Also keyed on the entry id, so the check runs again after each navigation, not only when
    // `stillOffered` flips.
    LaunchedEffect(stillOffered, entry?.id) {
        if (!stillOffered) navigator.resetToLanding()
    }

    // `close` suspends, so it is launched in the composition's scope rather than awaited.
    val closeDrawer = { scope.launch { drawerState.close() } }
    // Both the logo and every change of section take the drawer away.
    val openScreen = { name: String ->
        closeDrawer()
        navigator.openScreen(name)
    }
    val openTable = { entity: String ->
        closeDrawer()
        navigator.openFromMenu(entity)
    }
    // Going home also closes every drawer section.
    val goHome: () -> Unit = {
        closeDrawer()
        setOpen(emptyList())
        navigator.resetToLanding()
    }
    val securityState = remember { mutableStateOf(false) }
    val connectedAppsState = remember { mutableStateOf(false) }
    // The inbox opens with no feedback context.
    val messagesState = remember { mutableStateOf<Pair<MessagesStart, FeedbackContext?>?>(null) }
    var security by securityState
    var connectedApps by connectedAppsState
    var messages by messagesState
    // Opens the inbox with no target.
    val openMessages: () -> Unit = remember { { messages = MessagesStart.INBOX to null } }
    // Offered only when the session holds the FEEDBACK checkpoint.
    val hasFeedback = "FEEDBACK" in sessionCheckpoints
    // Null when the checkpoint is absent.
    val onFeedback: (() -> Unit)? = if (!hasFeedback) null
      else {
        {
          openFeedback(registry, composites, shownErrors, entryState, offeredState, sessionState, messagesState)
        }
      }
    val openSecurity: () -> Unit = { security = true }
    val openConnected: () -> Unit = { connectedApps = true }
    // The available version is offered only once a package is actually downloadable.
    val updateVersion = if (updateState.download != null) updateState.available else null
    val downloadUpdate: () -> Unit = { updateState.download?.let { openWindow(it) } }
    // Landing is reset before the session ends, and the saved scouts are cleared so the next
    // account starts without this one's list.
    val signOut: () -> Unit = { leaveAndSignOut(navigator, scouts, viewModel) }
    val account = AccountActions(
        openMessages,
        onFeedback,
        openSecurity,
        openConnected,
        updateVersion,
        downloadUpdate,
        viewModel::lock,
        signOut,
    )
    // Rebuilt when the menu, navigator or session changes, so write checks use the checkpoints
    // held at that moment.
    val crudHost = remember(offered, navigator, session) {
        val held = session?.checkpoints.orEmpty().toSet()
        CrudHost(
            { entity -> offered.offersTable(entity) },
            // Over the table itself, so closing returns there.
            { entity, pid -> navigator.openOver(Route.Row(entity, pid)) },
        ) { spec -> canEditTable(held, offeredState, sessionState, spec) }
    }
    // A screen opens only if the registry has its spec and the offered menu lists it.
    val compositeHost = remember(offered, navigator) {
        CompositeHost(
            { name -> composites.find(name) != null && offered.composites.any { it.name == name } },
            { name, from -> navigator.openOver(Route.ScreenRow(name, null, from.composite, from.id)) },
            { name, pid -> navigator.openOver(Route.ScreenRow(name, pid)) },
        )
    }
    // A row offered as both a table and a non-singular screen opens the screen.
    val formOver: (String) -> String? = { entity ->
        offered.composites.firstOrNull { screen ->
            val spec = composites.find(screen.name)
            // Singular screens are skipped; only a screen rooted on this entity and not singular
            // counts.
            spec != null && spec.root == entity && !spec.singular
        }?.name
    }
    // Not remembered, so it is rebuilt on every recomposition with the current session and menu.
    // The account key is "pid@tenant", e.g. "ab12@XYZ", or just "@" with no session.
    val scoutHost = ScoutHost(
        sessionCheckpoints,
        offered.composites.map { it.name },
        session?.expertMode == true,
        "${session?.pid.orEmpty()}@${session?.tenantCode.orEmpty()}",
        readerTimeZone(),
        { entity, pid ->
            val form = formOver(entity)
            // A row with a matching non-singular form opens in that form, otherwise as a plain
            // table row; both open over the current screen.
            if (form != null) navigator.openOver(Route.ScreenRow(form, pid))
            else navigator.openOver(Route.Row(entity, pid))
        },
        { entity -> formOver(entity) != null || offered.offersTable(entity) },
        { pid -> scoutScreen?.let { navigator.replaceScreen(Route.ScreenRow(it.name, pid)) } },
        { scoutScreen?.let { navigator.replaceScreen(Route.Screen(it.name)) } },
    )
    // Reuses the Scout host's row opening and check, so rows reached from either open the same
    // way.
    val sphereHost = SphereHost(
        sessionCheckpoints,
        offered.composites.map { it.name },
        offered.tables.map { it.name },
        session?.tenantCode.orEmpty(),
        session?.pid.orEmpty(),
        scoutHost.openRow,
        scoutHost.canOpenRow,
    )
    // History is kept only where the reader has a spec to read from.
    val historyKept = koinInject<HistoryReader>().spec != null
    // Rebuilt per session, so checkpoint lookups never use a previous account's set.
    val dataAccess = remember(session, historyKept) {
        val held = session?.checkpoints.orEmpty().toSet()
        DataAccess({ code -> held.contains(code) }, historyKept)
    }

    // Captured before `LocalDensity` is overridden below, so content can still reach the real
    // window density through `LocalWindowDensity`.
    val windowDensity = LocalDensity.current
    // From `PhoneWidth` upward, `compactDensity` receives true.
    val density = compactDensity(windowWidth() >= PhoneWidth)

    CompositionLocalProvider(
        LocalDensity provides density,
        LocalWindowDensity provides windowDensity,
        LocalDataAccess provides dataAccess,
        LocalLeaveGuard provides guard,
        LocalNotices provides notices,
        LocalShortcutHost provides shortcuts,
        LocalCrudHost provides crudHost,
        LocalCompositeHost provides compositeHost,
        LocalShownErrors provides shownErrors,
    ) {
        // The layers lay out the app bar, the drawer (modal on a phone, a column beside the
        // content from PhoneWidth up), the screens and the dialogs.
        ShellContent(
            guard, viewModel, notices, shownTab, tabState, setOpen, selection, openScreen, openTable,
            menuEntries, closeDrawer, navigator, offeredState, openState, navController, composites,
            registry, scouts, scoutHost, sphereHost, sessionState, scope, scoutScreen, entryState,
            drawerState, goHome, account, collapsedState, stockTakeState, unreadState, securityState,
            connectedAppsState, messagesState,
        )
    }
}
