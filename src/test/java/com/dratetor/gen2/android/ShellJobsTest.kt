package com.dratetor.gen2.android

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The signed-in frame: landing lanes, the drawer's sections and the tables that expert mode offers. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun landingOpensAGroupThenItsScreen() {
        compose.signIn("maria@acme.test", "maria-pass-1")
        compose.waitFor("SETTINGS")
        compose.clickShown("SETTINGS")
        compose.waitFor("My Details")
        compose.clickShown("My Details")
        // The singular form opens on the signed-in user's own record.
        compose.waitFor("Save")
    }

    @Test
    fun drawerSectionsOpenAndPickAScreen() {
        compose.signIn("maria@acme.test", "maria-pass-1")
        compose.waitFor("TICKTALK")
        compose.onNodeWithContentDescription("Expand menu").performClick()
        compose.waitUntil(30_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Expand all")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Expand all").performClick()
        compose.waitFor("Company chat")
        // A staff user without expert mode is offered no raw tables.
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("EXPERT MODE")).fetchSemanticsNodes().isEmpty())
    }
}
