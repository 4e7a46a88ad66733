/*
 * Exercises the expert-mode entity tables end to end: list search, sort, filters and paging, the
 * row view, the edit and create forms, collection tabs and the relationship picker. Each test
 * signs in as the admin through openTable, drives Compose nodes found by text or content
 * description, and then checks the server's store. Store reads take the store's own lock, because
 * the server thread writes it while the test reads. Popup menus are matched through
 * hasAnyAncestor(isPopup()) so that an option is never confused with the same text in the table
 * behind it.
 */
package com.dratetor.gen2.android

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64
import java.util.zip.ZipInputStream

/** The entity tables of expert mode: list, row, form, collections and pickers, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TableJobsTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /** Signs in as the admin (tenant ACME) and opens [table] from the landing's Expert lane. */
    private fun openTable(table: String, firstRow: String, substring: Boolean = false) {
        // A fixed path from sign-in to the table: pick the tenant card, enter the Expert lane,
        // wait for a table name known to be on screen, then go on to [table]. Each wait keeps the
        // next click from landing on a screen that is still loading.
        compose.signIn("admin@acme.test", "admin-pass-1")
        compose.waitFor("Acme Ltd")
        click("Acme Ltd")
        compose.waitFor("EXPERT MODE")
        click("EXPERT MODE")
        compose.waitFor("App User")
        // The lane is a lazy grid: a table further down is composed only once scrolled to.
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // Scrolling is tried only when [table] is not yet composed. Every scrollable is tried, and
        // runCatching swallows the failure from each one that does not hold the table.
        if (compose.onAllNodes(hasText(table)).fetchSemanticsNodes().isEmpty())
            for (i in lists.fetchSemanticsNodes().indices) runCatching { lists[i].performScrollToNode(hasText(table)) }
        click(table)
        // The wait on [firstRow] shows that the table's rows have loaded. [substring] lets a
        // caller pass a prefix such as "Page 1 of".
        compose.waitFor(firstRow, substring)
    }

    /**
     * The same text can sit in several nodes, for example a cell and a title, so the first one is
     * taken.
     */
    private fun node(text: String): SemanticsNodeInteraction = compose.onAllNodes(hasText(text)).onFirst()

    /** Clicks [text]'s first node, scrolled into view where it sits in a scrolling column. */
    private fun click(text: String) = node(text).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Only nodes that accept text input can match, so a label that also appears as plain text
     * elsewhere is not picked.
     */
    private fun field(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label)).onFirst()

    /** Opens the select field [label] and picks [option] from its menu. */
    private fun pick(label: String, option: String) {
        // The select is scrolled into view before the click, because a field below the fold may
        // not take the click.
        compose.onAllNodes(hasContentDescription(label) and hasClickAction()).onFirst().performScrollTo().performClick()
        val item = hasText(option) and hasAnyAncestor(isPopup())
        // The menu composes after the click, so the test polls for the option for up to 30 seconds
        // before clicking it.
        compose.waitUntil(30_000) { compose.onAllNodes(item).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(item).onFirst().performClick()
    }

    /**
     * Fails with a timeout if any node still shows [text] after 30 seconds.
     */
    private fun gone(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** [texts] in the order the screen draws them. */
    private fun order(vararg texts: String): List<String> {
        // Positions come from a depth-first walk of the unmerged tree. A text not on screen has
        // index -1, so it sorts ahead of every drawn one. sortedBy is stable, so texts at equal
        // positions keep their argument order.
        val drawn = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { drawn += it.text }
            n.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return texts.sortedBy { drawn.indexOf(it) }
    }

    /** Reads the store under its lock: the server thread writes it while the test reads. */
    private fun stored(pid: String) = synchronized(standIn.server.store) { standIn.server.store.get(pid)?.toMap() }

    /** A stored field's text; a reference gives its pid. */
    private fun storedText(pid: String, field: String): String? = when (val value = stored(pid)?.get(field)) {
        // Both a missing row or field and an explicit JSON null read as null.
        null, is JsonNull -> null
        is JsonObject -> value["pid"]?.jsonPrimitive?.content
        else -> value.jsonPrimitive.content
    }

    /** The pids of [entity]'s stored rows whose [field] reads [text]. */
    private fun storedWith(entity: String, field: String, text: String): List<String> = synchronized(standIn.server.store) {
        // The whole scan runs under the store's lock. The nested synchronized in storedText takes
        // the same monitor again, which JVM monitors allow.
        standIn.server.store.rows(entity).map { it["pid"]!!.jsonPrimitive.content }.filter { storedText(it, field) == text }
    }

    // C1 — the list

    @Test
    fun listShowsSeededRowsAndSearchNarrowsThem() {
        openTable("Calendar Event", "Team stand-up")
        // The admin's tenant has five seeded events. The count in the footer is matched as a
        // substring.
        compose.waitFor("5 rows", substring = true)
        // ACME's events only: BETA's open day is another tenant's.
        assertEquals(0, compose.onAllNodes(hasText("Studio open day")).fetchSemanticsNodes().size)
        field("Search").performTextInput("party")
        gone("Team stand-up")
        // The search narrows the list from 5 rows to 1, and only the party row is left.
        compose.waitFor("Holiday party")
        compose.waitFor("1 rows", substring = true)
    }

    @Test
    fun headerTapsCycleTheSort() {
        openTable("Calendar Event", "Team stand-up")
        click("Title")
        // The first tap sorts ascending and marks the header with ▲, which puts "Client visit"
        // ahead of "Team stand-up".
        compose.waitFor("Title ▲")
        compose.waitUntil(30_000) { order("Team stand-up", "Client visit").first() == "Client visit" }
        // Past the selection's double-tap window, so the second tap is a tap of its own.
        compose.mainClock.advanceTimeBy(1_000)
        click("Title ▲")
        // The second tap flips the sort to descending (▼), which puts "Year-end review" ahead of
        // "Team stand-up".
        compose.waitFor("Title ▼")
        compose.waitUntil(30_000) { order("Year-end review", "Team stand-up").first() == "Year-end review" }
    }

    @Test
    fun aFilterKeepsTheMatchingRows() {
        openTable("Calendar Event", "Team stand-up")
        click("Filters")
        // No column is picked here, yet the chip reads "Title = …". Title is therefore the column
        // the filter form starts with.
        field("Value").performTextInput("Holiday party")
        click("Add filter")
        compose.waitFor("Title = Holiday party", substring = true)
        gone("Team stand-up")
        compose.waitFor("Holiday party")
    }

    @Test
    fun aRangeFilterKeepsTheRowsFromADate() {
        openTable("Calendar Event", "Team stand-up")
        click("Filters")
        pick("Column", "Starts")
        pick("Compare", "from")
        field("Value").performTextInput("2026-12-17")
        click("Add filter")
        // The compare option "from" is shown on the chip as ≥. Keeping events that start on or
        // after the date drops "Client visit" and leaves 3 of the 5 rows.
        compose.waitFor("Starts ≥", substring = true)
        gone("Client visit")
        compose.waitFor("Year-end review")
        compose.waitFor("3 rows", substring = true)
    }

    @Test
    fun pagesStepThroughALongTable() {
        openTable("Fcp User Group Link", "Page 1 of", substring = true)
        compose.waitFor("Page 1 of 7", substring = true)
        // The pager sits under the rows, so it is scrolled to first.
        compose.onNodeWithContentDescription("Next page").performScrollTo().performClick()
        compose.waitFor("Page 2 of", substring = true)
        // At the default page size the table spans 7 pages. Two pages at 100 rows per page means
        // it holds between 101 and 200 rows.
        pick("Rows per page", "100")
        // Changing the page size also resets the position to page 1.
        compose.waitFor("Page 1 of 2", substring = true)
    }

    @Test
    fun aServerExportPerRowIsAZipOfOneCsvPerRow() {
        openTable("Calendar Event", "Team stand-up")
        // Several nodes can be described as More, so the first one is used.
        compose.onAllNodes(hasContentDescription("More")).onFirst().performClick()
        click("Export")
        click("CSV per row, Long (zip)")
        compose.waitFor("Exporting 5 rows in the background", substring = true)
        // The file the stand-in kept for Messages: a zip with each row's own field,value CSV.
        val file = standIn.server.store.rows("ExportFile").single()
        // The stored export keeps its zip bytes as Base64 text in the content field.
        val zip = ZipInputStream(Base64.getDecoder().decode(file["content"]!!.jsonPrimitive.content).inputStream())
        // The sequence ends when nextEntry returns null. readBytes reads only the current entry up
        // to its end, so each name is paired with its own CSV.
        val entries = generateSequence { zip.nextEntry }.map { it.name to zip.readBytes().decodeToString() }.toList()
        // One entry is expected for each of the 5 exported rows.
        assertEquals(5, entries.size)
        assertTrue(entries.all { (name, csv) -> name.endsWith(".csv") && csv.startsWith("field,value") })
    }

    // C2 — the row

    @Test
    fun openingARowShowsItsFieldsAndStepsThroughTheList() {
        openTable("Calendar Event", "Team stand-up")
        click("Client visit")
        compose.waitFor("Calendar Event — Client visit")
        compose.waitFor("Visit from Beta Studio.")
        // "Client visit" is the second of the five rows in list order, so the row view shows 2 of
        // 5 and Next row moves to 3 of 5.
        compose.waitFor("2 of 5", substring = true)
        compose.onNodeWithContentDescription("Next row").performClick()
        compose.waitFor("Calendar Event — Year-end review")
        compose.waitFor("3 of 5", substring = true)
    }

    @Test
    fun deletingARowAsksThenRemovesIt() {
        openTable("Company Message", "Welcome to the new workspace.")
        click("Thanks, see you there!")
        compose.waitFor("Delete")
        click("Delete")
        compose.waitFor("Delete Company Message?")
        // The dialog's own Delete comes after the row's.
        val deletes = compose.onAllNodes(hasText("Delete") and hasClickAction())
        // The dialog's button is assumed to be the last clickable Delete in the tree.
        deletes[deletes.fetchSemanticsNodes().size - 1].performClick()
        // The row is gone once stored returns null for its pid.
        compose.waitUntil(30_000) { stored("cm3") == null }
        gone("Thanks, see you there!")
    }

    // C3 — the form

    @Test
    fun editingARowSavesTheChange() {
        openTable("Calendar Event", "Team stand-up")
        click("Team stand-up")
        compose.waitFor("Calendar Event — Team stand-up")
        click("Edit")
        compose.waitFor("Save")
        field("Location").performTextReplacement("Room 9")
        click("Save")
        compose.waitFor("Save changes?")
        // Index 1 is the dialog's Save, the one after the form's own Save.
        compose.onAllNodes(hasText("Save") and hasClickAction())[1].performClick()
        // The store is polled because the save reaches the server on another thread.
        compose.waitUntil(30_000) { storedText("ce1", "location") == "Room 9" }
        compose.waitFor("Room 9")
    }

    @Test
    fun cancellingAnEditedFormAsksBeforeDiscarding() {
        openTable("Calendar Event", "Team stand-up")
        click("Team stand-up")
        compose.waitFor("Calendar Event — Team stand-up")
        click("Edit")
        compose.waitFor("Save")
        field("Location").performTextReplacement("Room 9")
        click("Cancel")
        compose.waitFor("Discard unsaved changes?")
        click("Discard")
        compose.waitFor("Calendar Event — Team stand-up")
        // After the discard the stored location keeps its seeded value.
        assertEquals("Room 1", storedText("ce1", "location"))
    }

    @Test
    fun newRowIsCreated() {
        openTable("Company Message", "Welcome to the new workspace.")
        click("New")
        compose.waitFor("Save")
        field("Body").performTextInput("Fresh news")
        click("Save")
        // The new row is found by its body text, because its pid is assigned by the server.
        compose.waitUntil(30_000) { storedWith("CompanyMessage", "body", "Fresh news").isNotEmpty() }
    }

    // C4/C5 — collections

    @Test
    fun aOneToManyTabListsTheRowsPointingHere() {
        openTable("Calendar Event", "Team stand-up")
        click("Team stand-up")
        compose.waitFor("Calendar Event — Team stand-up")
        // The collection tab is found by content description, not by its visible text.
        compose.onAllNodes(hasContentDescription("Calendar Event Attendees")).onFirst().performClick()
        compose.waitFor("Ada Admin")
    }

    @Test
    fun aOneToManyTabAddsARowPointingHere() {
        openTable("Tenant", "ACME")
        click("ACME")
        compose.waitFor("Tenant — ACME")
        compose.onAllNodes(hasContentDescription("Company Messages")).onFirst().performClick()
        compose.waitFor("Add Company Message")
        click("Add Company Message")
        compose.waitFor("New Company Message")
        field("Body").performTextInput("Kai says hello")
        click("Save")
        compose.waitUntil(30_000) { storedWith("CompanyMessage", "body", "Kai says hello").isNotEmpty() }
        // The new row points at the tenant it was added from.
        assertEquals("t2", storedText(storedWith("CompanyMessage", "body", "Kai says hello").single(), "tenant"))
    }

    @Test
    fun aManyToManyTabAddsALink() {
        openTable("User Group", "Administrators")
        click("Staff")
        compose.waitFor("User Group — ", substring = true)
        compose.onAllNodes(hasContentDescription("App Users")).onFirst().performClick()
        compose.waitFor("3 rows", substring = true)
        // The picker's input is found by its content description, and typing part of a name makes
        // its menu offer matches.
        compose.onAllNodes(hasSetTextAction() and hasContentDescription("Add App User")).onFirst().performTextInput("adm")
        // The option in the picker's menu, not the "admin" of a row's Created By.
        val option = hasText("admin") and hasClickAction() and hasAnyAncestor(isPopup())
        compose.waitUntil(30_000) { compose.onAllNodes(option).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(option).onFirst().performClick()
        // The group list behind also counts 4 rows: the link itself is what shows the add.
        compose.waitUntil(30_000) { storedWith("UserGroupUserLink", "usrGrp", "g2").size == 4 }
        // The list shows the link count rising from 3 to 4.
        compose.waitFor("4 rows", substring = true)
    }

    // C6 — the relationship picker

    @Test
    fun theRelationshipPickerSetsAReference() {
        openTable("Calendar Event Attendee", "Ada Admin")
        click("New")
        compose.waitFor("Save")
        field("Name").performTextInput("Zed Guest")
        // Typing part of the event title fills the picker's popup with matching events.
        compose.onAllNodes(hasSetTextAction() and hasContentDescription("Calendar Event")).onFirst().performTextInput("Holi")
        val option = hasText("Holiday party") and hasClickAction() and hasAnyAncestor(isPopup())
        compose.waitUntil(30_000) { compose.onAllNodes(option).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(option).onFirst().performClick()
        click("Save")
        compose.waitUntil(30_000) { storedWith("CalendarEventAttendee", "name", "Zed Guest").isNotEmpty() }
        // The attendee's calendarEvent reference must point at the picked event's pid.
        assertEquals("ce4", storedText(storedWith("CalendarEventAttendee", "name", "Zed Guest").single(), "calendarEvent"))
    }
}
