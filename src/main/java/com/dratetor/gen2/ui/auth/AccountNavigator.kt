package com.dratetor.gen2.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dratetor.gen2.ui.nav.LaunchLinks
import com.dratetor.gen2.ui.nav.Route
import com.dratetor.gen2.ui.nav.Routes
import com.dratetor.gen2.ui.platform.AddressBar
import com.dratetor.gen2.ui.platform.drawsAccountScreen
import com.dratetor.gen2.ui.platform.openWindow
import com.dratetor.gen2.ui.serverUrl

// ── The account shell's navigation ──────────────────────────────

/**
 * Where the account shell moves between screens. With an address bar, each [go] pushes a
 * location onto the bar's own history; without one ([bar] is null) a stack backs it. The
 * caller sees one interface either way: [route], [go], [back].
 *
 * Only account and legal screens are drawn here. Anything else opens in a window on the
 * web client.
 */
class AccountNavigator(private val bar: AddressBar?) {
    /**
     * Seeded with the first screen, so the stack is never empty; back() always leaves this entry.
     */
    private val stack = mutableStateListOf(read())

    // The current screen, observable by composition.
    var route by mutableStateOf(stack.last()); private set

    /**
     * With a bar, back belongs to the bar's history, so this is false.
     */
    val canGoBack: Boolean get() = bar == null && stack.size > 1

    /** Whether routes live in the address bar, which then handles back. */
    val inAddressBar: Boolean get() = bar != null

    fun go(target: Route) {
        // A target that is not an account or legal screen becomes sign-in before anything is
        // shown.
        val next = shown(target)
        when {
            // Screens not drawn here open in a window on the web client.
            !drawsAccountScreen(next) -> openWindow(webClientUrl() + Routes.hash(next))
            // With a bar, one history entry per screen change.
            bar != null -> { bar.push(Routes.hash(next)); route = next }
            else -> { stack.add(next); route = stack.last() }
        }
    }

    fun back() {
        // With a bar, route is not set here; the onChange listener or reread() updates it.
        if (bar != null) bar.back() else if (stack.size > 1) { stack.removeAt(stack.lastIndex); route = stack.last() }
    }

    /** Re-read [route] from the bar — for when its history has moved the location without
     *  a [go]. */
    fun reread() {
        if (bar != null) route = read()
    }

    /**
     * Open a legal document. With an address bar it opens in a window on the server's
     * `botl/` page; everywhere else as an in-shell [Route.Legal] screen. A null [doc] opens the
     * list of all documents.
     */
    fun openLegal(doc: String?) {
        if (bar != null) {
            openWindow(serverUrl("botl/") + Routes.hash(Route.Legal(doc)))
        } else {
            go(Route.Legal(doc))
        }
    }

    /** Listen for route changes — the bar's, or else launch links. Returns the function
     *  that stops listening. */
    fun listen(): () -> Unit {
        // The bar's stop function is returned when onChange gives one; launch links are listened
        // to only otherwise.
        bar?.onChange { route = read() }?.let { return it }
        return LaunchLinks.listen { hash -> go(shown(Routes.parse(hash))) }
    }

    /**
     * The bar's hash wins over a launch link; no location, or one that does not parse, gives
     * sign-in.
     */
    private fun read(): Route =
        shown((bar?.hash ?: LaunchLinks.take())?.let { Routes.parse(it) } ?: Route.Account("signin"))

    // Only account and legal screens are shown here; anything else falls back to sign-in.
    private fun shown(target: Route?) = target.takeIf { it is Route.Account || it is Route.Legal } ?: Route.Account("signin")
}
