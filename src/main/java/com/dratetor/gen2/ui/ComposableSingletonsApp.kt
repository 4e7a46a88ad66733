package com.dratetor.gen2.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.auth.AccountScreens
import com.dratetor.gen2.ui.auth.rememberAccountNavigator
import com.dratetor.gen2.ui.auth.signInRoute
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.legal.LegalPage
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.platform.SystemBack
import com.dratetor.gen2.ui.theme.AppTheme
import com.dratetor.gen2.ui.theme.DEFAULT_THEME_ID
import com.dratetor.gen2.ui.theme.PUBLIC_THEME_ID
import com.dratetor.gen2.ui.update.AppUpdates
import com.dratetor.gen2.ui.update.UpdatePage
import org.koin.compose.koinInject

@Composable
internal fun aideAppShared() {
    val sessions: SessionStore = koinInject()
    val sessionState = sessions.session.collectAsStateWithLifecycle()
    // Refresh the stored session once for this store.
    LaunchedEffect(sessions) { sessions.refresh() }
    val session = sessionState.value
    val authenticated = session?.authenticated == true
    // Re-read the account routes whenever the user is signed out.
    val accounts = rememberAccountNavigator()
    // Keyed on the flag, so this runs on first composition and again on each sign-in or sign-out;
    // it acts only on the signed-out side.
    LaunchedEffect(authenticated) {
        if (!authenticated) accounts.reread()
    }
    val route = accounts.route

    // A required update takes precedence over everything else.
    val updates: AppUpdates = koinInject()
    val updateState = updates.updates.collectAsStateWithLifecycle()

    // Theme precedence: a required update, a legal page and signed-out use
    // theme 3; no session yet uses theme 1; signed in uses the account's theme.
    val theme = when {
        updateState.value.required -> PUBLIC_THEME_ID
        // This check comes before the legal one, so a legal page opened before the session is read
        // still uses theme 1.
        session == null -> DEFAULT_THEME_ID
        route is Route.Legal -> PUBLIC_THEME_ID
        // Authenticated is only true for a non-null session, so its theme can be read here.
        authenticated -> session.theme
        else -> PUBLIC_THEME_ID
    }

    AppTheme(theme = theme) {
        val bar = when {
            // No session has been read yet.
            sessionState.value == null -> BarAt.NOW
            // A required update, a legal page and the signed-out screens keep
            // the top bar; signed in keeps it only while the session is locked.
            updateState.value.required || route is Route.Legal ||
                !authenticated -> BarAt.TOP
            // Only reached when signed in, since the branch above takes every signed-out case.
            sessionState.value?.locked == true -> BarAt.TOP
            else -> BarAt.NONE
        }
        Page(bar) {
            // Signed out, back walks the account screens while they can go back.
            SystemBack(enabled = !authenticated && accounts.canGoBack) { accounts.back() }
            // The update page replaces the whole content, including the spinner while the session
            // loads.
            if (updateState.value.required) {
                UpdatePage(state = updateState.value, onCheckAgain = updates::recheck)
            } else {
                // Show a spinner until the session has been read.
                when {
                    sessionState.value == null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    route is Route.Legal -> {
                        val doc = route.doc
                        // Links inside a legal page open another legal page.
                        val onNavigate = remember(accounts) {
                            { slug: String -> accounts.go(Route.Legal(slug)) }
                        }
                        // Back only when the account screens have somewhere to go back to.
                        val onBack = if (accounts.canGoBack) accounts::back else null
                        // In the address bar, offer a way into the app.
                        val visit =
                            if (!accounts.inAddressBar) null
                            else if (authenticated) {
                                "Open TickTalk" to { accounts.go(Route.Home) }
                            } else "Sign in" to { accounts.go(signInRoute()) }
                        LegalPage(
                            doc = doc,
                            onOpen = onNavigate,
                            onBack = onBack,
                            leave = visit,
                        )
                    }
                    !authenticated -> {
                        // Account routes are shown as they are; anything else
                        // falls back to sign-in.
                        val account = route as? Route.Account ?: signInRoute()
                        AccountScreens(route = account, navigator = accounts)
                    }
                    else -> {
                        // The first branch takes a null session, so the value is non-null here.
                        SignedIn(sessionState.value!!)
                    }
                }
            }
        }
    }
}
