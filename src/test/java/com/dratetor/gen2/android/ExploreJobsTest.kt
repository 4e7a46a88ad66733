package com.dratetor.gen2.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dratetor.gen2.standin.pid
import com.dratetor.gen2.standin.text
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The explore screens' jobs: Scout, the 360 sphere, the company calendar board and the assistant. */
@RunWith(RobolectricTestRunner::class)
class ExploreJobsTest {
    private val standIn = StandInRule()
    // The v1 rule on purpose: its unconfined dispatcher resumes a call on the thread the answer came in on,
    // which is how a navigation made off the main thread (a scout's delete) shows up here.
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun dump(tag: String) {
        fun texts(node: SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[cd] $it" } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[edit] $it" })) +
                node.children.flatMap { texts(it) }
        val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
        println("SCREEN $tag: " + roots.flatMap { texts(it) }.joinToString(" | "))
    }

    private fun see(text: String, substring: Boolean = false) {
        try { compose.waitFor(text, substring) } catch (e: Throwable) { dump("missing '$text'"); throw e }
    }

    private fun tap(text: String) {
        try {
            compose.waitUntil(30_000) { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) { dump("missing '$text' to tap"); throw e }
        // The default phone is short: a control below the fold is pressed through its click action.
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun tapNamed(description: String) {
        try {
            compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) { dump("missing [cd] '$description'"); throw e }
        compose.onAllNodes(hasContentDescription(description)).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun openExplore(screen: String) {
        see("Explore")
        compose.onAllNodes(hasText("Explore") and hasClickAction()).onFirst().performClick()
        tap(screen)
    }

    /** Opens the assistant and waits until it has read its settings: the box to ask in shows before that. */
    private fun openAssistant() {
        openExplore("Assistant")
        see("Ask the assistant")
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Opening the assistant…")).fetchSemanticsNodes().isEmpty() }
    }

    private fun scoutOnMeetings() {
        compose.signIn("maria@acme.test", "maria-pass-1")
        openExplore("Scout")
        tapNamed("Table")
        tap("Meeting or events")
        tap("Run")
        see("Team stand-up")
    }

    private fun type(label: String, text: String) {
        compose.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextInput(text)
    }

    @Test
    fun scoutRunsATableThenAConditionAndASummary() {
        scoutOnMeetings()
        see("Client visit")
        tap("Add a condition")
        type("Value", "stand")
        tap("Run")
        see("1–1 of 1")
        compose.onAllNodes(hasText("Client visit")).assertCountEquals(0)
        compose.onNode(isToggleable()).performScrollTo().performClick()
        tap("Run")
        // Summarised, the one row left is counted instead of listed.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Team stand-up")).fetchSemanticsNodes().isEmpty() }
        compose.onAllNodes(hasText("Count")).assertCountEquals(2)
        see("1 result")
    }

    @Test
    fun savedScoutOpensFromTheDrawerAndIsDeleted() {
        signInAdmin()
        tapNamed("Expand menu")
        tap("EXPLORE")
        tapNamed("Expand all")
        tap("Meetings this year")
        see("Rename…")
        see("Team stand-up")
        tap("Delete")
        see("Delete \"Meetings this year\"?")
        compose.onAllNodes(hasText("Delete") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        // Deleted, the screen starts a new scout: nothing left to rename, the drawer's entry gone.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Rename…")).fetchSemanticsNodes().isEmpty() }
        compose.onAllNodes(hasText("Meetings this year")).assertCountEquals(0)
    }

    @Test
    fun scoutExportsItsResultsAsCsv() {
        scoutOnMeetings()
        tapNamed("More")
        tap("Export")
        tap("CSV")
        var intent: android.content.Intent? = null
        compose.waitUntil(30_000) {
            compose.activityRule.scenario.onActivity { intent = shadowOf(it).nextStartedActivityForResult?.intent ?: intent }
            intent != null
        }
        // The CSV goes to a file the person picks.
        assertEquals(android.content.Intent.ACTION_CREATE_DOCUMENT, intent!!.action)
        assertEquals("text/csv", intent!!.type)
    }

    @Test
    fun calendarBoardShowsItsPanelsAndChangesRange() {
        compose.signIn("maria@acme.test", "maria-pass-1")
        see("TICKTALK")
        tapNamed("Expand menu")
        tap("EXPLORE")
        tapNamed("Expand all")
        tap("Company calendar")
        see("This period")
        see("Events per day")
        see("Team stand-up")
        // Whatever day the run falls on, no event is left on it: the board is asked again and its tables empty.
        val today = java.time.LocalDate.now().toString()
        synchronized(standIn.server.store) {
            standIn.server.store.rows("CalendarEvent").filter { it["startsAt"].text().orEmpty().startsWith(today) }
                .forEach { standIn.server.store.remove(it.pid()) }
        }
        tapNamed("Time range")
        tap("Today so far")
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Team stand-up")).fetchSemanticsNodes().isEmpty() }
        see("No data")
    }

    private fun signInAdmin() {
        compose.signIn("admin@acme.test", "admin-pass-1")
        tap("Acme Ltd")
        see("TICKTALK")
    }

    @Test
    fun sphereListWalksIntoALinkedNodeAndOpensARow() {
        signInAdmin()
        openExplore("360")
        see("cannot draw", substring = true)
        tapNamed("Show the panel")
        tap("Calendar Event Attendees")
        see("8 rows.")
        tap("Open Calendar Event Attendees")
        see("Ada Admin")
        tap("Ada Admin")
        // The row walks into what it links to: its event is on the list there.
        tap("Show what it links to")
        // On a phone the details card stands where the list is until it is closed.
        tapNamed("Close the details")
        see("1–2 of 2")
        compose.onAllNodes(hasText("Maria Santos")).assertCountEquals(0)
        see("Meeting or event ·1")
        // The linked user opens in its own form, over the sphere.
        tap("admin")
        tap("Open in viewer")
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription("360 trail")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun assistantStreamsAReply() {
        signInAdmin()
        openAssistant()
        type("Ask the assistant", "who am I")
        tap("Send")
        see("You are admin (admin@acme.test)", substring = true)
    }

    @Test
    fun scoutIsSavedAndReopensUnderItsName() {
        scoutOnMeetings()
        tap("Save")
        see("Save scout")
        compose.onNode(hasSetTextAction() and hasText("Meeting or events")).performTextReplacement("Stand-ups")
        compose.onAllNodes(hasText("Save") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        // Kept, the scout reopens as a saved one: it can be renamed and deleted now.
        see("Rename…")
        see("Stand-ups")
    }

    @Test
    fun assistantChatIsRenamedThenDeleted() {
        signInAdmin()
        openAssistant()
        type("Ask the assistant", "who am I")
        tap("Send")
        see("You are admin (admin@acme.test)", substring = true)
        tapNamed("More for who am I")
        tap("Rename")
        compose.onNode(hasSetTextAction() and hasText("who am I")).performTextReplacement("About me")
        compose.onAllNodes(hasText("Rename") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        tapNamed("More for About me")
        tap("Delete")
        see("Delete \"About me\"?")
        compose.onAllNodes(hasText("Delete") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription("More for About me")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun assistantPreviewIsConfirmedAndTheChangeMade() {
        signInAdmin()
        openAssistant()
        tapNamed("Assistant settings")
        tap("Read and change: each change is shown first, and made only when you press Confirm")
        tap("Done")
        type("Ask the assistant", "set location of ce1 to Room 9")
        tap("Send")
        tap("Confirm")
        compose.waitUntil(30_000) { synchronized(standIn.server.store) { standIn.server.store.get("ce1")?.get("location")?.toString() == "\"Room 9\"" } }
    }
}
