/*
 * Tests the lock page under Robolectric. A shared helper signs in, locks from the account menu,
 * and checks that the server holds a session that is both authenticated and locked. Each test then
 * either unlocks with the password or signs out from the lock page, and checks the server's
 * sessions afterwards.
 */
package com.dratetor.gen2.android

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The lock page: locked from the account menu, unlocked with the password, or left by signing out. */
@RunWith(RobolectricTestRunner::class)
class LockJobsTest {
    private val standIn = StandInRule()
    /**
     * The compose rule is built from a LaunchRule given the server rule, while only standIn and
     * compose are chained, server outermost.
     */
    private val launch = LaunchRule(standIn)
    private val compose = launchedComposeRule(launch)

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /** Signs maria in and locks the session from the app bar's account menu. */
    private fun signInAndLock() {
        compose.signIn("maria@acme.test", "maria-pass-1")
        compose.waitFor("TICKTALK")
        compose.accountMenu("maria")
        compose.press("Lock")
        compose.waitFor("Enter your password to carry on", substring = true)
        // Checks the server side too, under the store lock: at least one session must be both
        // authenticated and locked.
        assertTrue(synchronized(standIn.server.store) { standIn.server.sessions.values.any { it.authenticated && it.locked } })
    }

    @Test
    fun lockedFromTheMenuAndUnlockedWithThePassword() {
        signInAndLock()
        compose.field("Password").performTextInput("maria-pass-1")
        compose.press("Unlock")
        compose.waitUntil(30_000) {
            compose.onAllNodes(hasText("Enter your password to carry on", substring = true)).fetchSemanticsNodes().isEmpty()
        }
        compose.waitFor("TICKTALK")
        // After unlocking, no session on the server is still locked.
        assertTrue(synchronized(standIn.server.store) { standIn.server.sessions.values.none { it.locked } })
    }

    @Test
    fun notYouSignsOutToTheSignInScreen() {
        signInAndLock()
        compose.press("Not you? Sign out")
        // Signing out from the lock page first shows a warning, whose Sign out button is pressed
        // next.
        compose.waitFor("Signing out loses anything unsaved on the screen underneath.")
        compose.press("Sign out")
        compose.waitFor("Forgotten your password?")
        // The sign-in screen shows, and no session on the server is still authenticated.
        assertTrue(synchronized(standIn.server.store) { standIn.server.sessions.values.none { it.authenticated } })
    }
}
