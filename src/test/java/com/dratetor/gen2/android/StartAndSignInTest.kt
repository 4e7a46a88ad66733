/*
 * Drives MainActivity under Robolectric against the server that StandInRule runs, with two tests.
 * One checks that the app opens on the sign-in card. The other signs in, opens the drawer, closes
 * it with Back, then signs out through the account menu. The RuleChain puts the server rule
 * outside the compose rule, so the server is up before the activity launches and is stopped only
 * after it closes.
 */
package com.dratetor.gen2.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity against the stand-in server, signing in and out. */
@RunWith(RobolectricTestRunner::class)
class StartAndSignInTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun startsOnTheSignInScreen() {
        compose.waitFor("Forgotten your password?")
        compose.onNodeWithText("Email address").assertIsDisplayed()
    }

    @Test
    fun signingInShowsTheShellWithItsDrawerAndSigningOutReturns() {
        compose.signIn("maria@acme.test", "maria-pass-1")
        compose.waitFor("TICKTALK")
        compose.onNodeWithContentDescription("Expand menu").performClick()
        // Waiting on SETTINGS is what shows that the drawer has opened; the tap alone proves
        // nothing.
        compose.waitFor("SETTINGS")
        // Back closes the drawer before the app bar's account menu is used.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The account button is found by a case-blind part of the signed-in user's name. More than
        // one node can carry that text, so the first match is taken.
        compose.onAllNodesWithContentDescription("maria", substring = true, ignoreCase = true).onFirst().performClick()
        compose.onNodeWithText("Sign out").performClick()
        compose.waitFor("Forgotten your password?")
    }
}
