/*
 * Exercises messaging and feedback through MainActivity under Robolectric. The server rule is
 * wrapped around the compose rule, so it runs before launch and after teardown. Most tests reach
 * their screen through accountEntry, which signs in the seeded staff account and opens an entry of
 * the account menu. Each action is then checked against the Message and conversation records in
 * the server's store, which are polled because every write arrives asynchronously. The badge tests
 * read the unread count from content descriptions in the app bar.
 */
package com.dratetor.gen2.android

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Messages and feedback (survey-C jobs 26–28), from the app bar's account menu, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessageJobsTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /** Signs maria in and picks [entry] from the account menu (whose entries may carry a count). */
    private fun accountEntry(entry: String) {
        compose.signIn("maria@acme.test", "maria-pass-1")
        compose.waitFor("TICKTALK")
        // The account button is matched by a case-insensitive substring of its description, so
        // extra text in the description does not stop the match.
        compose.onAllNodesWithContentDescription("maria", substring = true, ignoreCase = true).onFirst().performClick()
        compose.waitFor(entry, substring = true)
        compose.onAllNodes(hasText(entry, substring = true) and hasClickAction()).onFirst().performClick()
    }

    /** The bodies of the stand-in's stored messages. */
    private fun storedBodies() = synchronized(standIn.server.store) { standIn.server.store.rows("Message").map { it["body"]?.jsonPrimitive?.content } }

    @Test
    fun theBadgeCountsTheUnreadConversation() {
        compose.signIn("maria@acme.test", "maria-pass-1")
        compose.waitUntil(30_000) {
            // Signing in alone is enough: the seeded data leaves one unread conversation for this
            // account, so a description containing "1 unread message" must appear.
            compose.onAllNodesWithContentDescription("1 unread message", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun theInboxShowsASeededConversationAndItsThreadOpens() {
        accountEntry("Messages")
        compose.waitFor("Party menu")
        compose.onAllNodes(hasText("Party menu") and hasClickAction()).onFirst().performClick()
        compose.waitFor("Something vegetarian, please.")
    }

    @Test
    fun aReplyIsSentIntoTheThread() {
        accountEntry("Messages")
        compose.waitFor("Party menu")
        compose.onAllNodes(hasText("Party menu") and hasClickAction()).onFirst().performClick()
        compose.waitFor("Something vegetarian, please.")
        // The reply box is found by its label, and the text is typed into it.
        compose.onNode(hasSetTextAction() and hasText("Reply")).performTextInput("Pasta it is.")
        // Send is taken as the last clickable match and scrolled into view before the click.
        compose.onAllNodes(hasText("Send") and hasClickAction()).onLast().performScrollTo().performClick()
        // The store must hold the reply first, then the thread must show it.
        compose.waitUntil(30_000) { "Pasta it is." in storedBodies() }
        compose.waitFor("Pasta it is.")
    }

    @Test
    fun aNewConversationGoesToAPickedColleague() {
        accountEntry("Messages")
        compose.waitFor("New conversation")
        compose.onAllNodes(hasText("New conversation") and hasClickAction()).onFirst().performClick()
        // Typing part of a name searches colleagues; the result is then picked by its full name.
        compose.onNode(hasSetTextAction() and hasText("To: search colleagues")).performTextInput("tom")
        compose.waitFor("Tom Baker")
        compose.onAllNodes(hasText("Tom Baker") and hasClickAction()).onFirst().performClick()
        compose.onNode(hasSetTextAction() and hasText("Subject (optional)")).performTextInput("Rota")
        compose.onNode(hasSetTextAction() and hasText("Message")).performTextInput("Can you swap Friday?")
        compose.onAllNodes(hasText("Send") and hasClickAction()).onLast().performScrollTo().performClick()
        compose.waitUntil(30_000) { "Can you swap Friday?" in storedBodies() }
    }

    @Test
    fun feedbackIsSentToThePlatformTeam() {
        accountEntry("Feedback")
        compose.waitFor("Message the platform team")
        compose.onNode(hasSetTextAction() and hasText("Message")).performTextInput("The calendar is great.")
        compose.onAllNodes(hasText("Send") and hasClickAction()).onLast().performScrollTo().performClick()
        compose.waitUntil(30_000) { "The calendar is great." in storedBodies() }
        val message = standIn.server.store.rows("Message").last { it["body"]?.jsonPrimitive?.content == "The calendar is great." }
        // The message's conversation link holds a pid. The linked conversation must be of kind
        // PLATFORM_TEAM.
        val conversation = standIn.server.store.get(message["conversation"]?.jsonObject?.get("pid")?.jsonPrimitive?.content)
        assertEquals("PLATFORM_TEAM", conversation?.get("kind")?.jsonPrimitive?.content)
    }

    @Test
    fun openingTheUnreadConversationClearsTheBadge() {
        accountEntry("Messages")
        // The inbox marks the unread conversation with "1 new", matched as a substring.
        compose.waitFor("1 new")
        compose.onAllNodes(hasText("1 new", substring = true) and hasClickAction()).onFirst().performClick()
        // The unread one is the announcement (cv2); it is marked read for maria (u2) as it opens.
        compose.waitFor("The office is closed on 24 December.")
        // readBy is checked on its JSON text, so any occurrence of u2 in it passes.
        compose.waitUntil(30_000) { synchronized(standIn.server.store) { standIn.server.store.get("cv2")?.get("readBy").toString().contains("u2") } }
        // The count is taken again when the messages close.
        compose.onAllNodes(hasText("Close") and hasClickAction()).onFirst().performClick()
        compose.waitUntil(30_000) {
            // Any node whose description mentions unread keeps the wait going, so the badge must
            // vanish entirely; a description reading "0 unread" would not pass.
            compose.onAllNodesWithContentDescription("unread", substring = true).fetchSemanticsNodes().isEmpty()
        }
    }

    @Test
    fun aConversationIsClosed() {
        accountEntry("Messages")
        compose.waitFor("Party menu")
        compose.onAllNodes(hasText("Party menu") and hasClickAction()).onFirst().performClick()
        compose.waitFor("Close conversation")
        compose.onAllNodes(hasText("Close conversation") and hasClickAction()).onFirst().performScrollTo().performClick()
        // Closing writes the status CLOSED to cv1, the conversation opened here. The wait below
        // then expects the button to read Reopen.
        compose.waitUntil(30_000) { synchronized(standIn.server.store) { standIn.server.store.get("cv1")?.get("status")?.jsonPrimitive?.content == "CLOSED" } }
        compose.waitFor("Reopen")
    }
}
