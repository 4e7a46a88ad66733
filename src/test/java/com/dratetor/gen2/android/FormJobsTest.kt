/*
 * Drives the app's composite forms end to end through MainActivity under Robolectric, against a
 * local server that a rule starts before the activity. Each test signs in through the UI, opens a
 * screen from the drawer or a row of a list, and acts on semantics nodes found by text or content
 * description. It then polls the server's in-memory store until the expected write appears, or
 * until the expected text shows. Every test body runs inside probe, which prints the semantics
 * trees when anything throws, so a failed wait still shows what was on screen.
 */
package com.dratetor.gen2.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import com.dratetor.gen2.ui.document.DocumentViewer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.koin.core.context.GlobalContext
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.io.ByteArrayOutputStream

/** The composite forms (survey-C jobs 1–19, survey-B K1–K4) through MainActivity, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class FormJobsTest {
    /**
     * Holds the server for the whole test. The assertions read its store and outbox directly,
     * without going through the app.
     */
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Order matters here: outerRule runs standIn's before first and its after last. So the server
     * URL is already in preferences when the compose rule launches MainActivity, and the server
     * stops only after the activity is gone.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Prints the unmerged tree of every semantics root for debugging, one line per node that
     * carries text, a content description or editable text. Nodes with none of these are not
     * printed, but their children are still walked.
     */
    private fun dump() {
        fun walk(n: SemanticsNode, d: Int) {
            val t = n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("|") { it.text }
            val c = n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().joinToString("|")
            val e = n.config.getOrNull(SemanticsProperties.EditableText)?.text
            // Indents two spaces per depth, capped at depth 12 (24 spaces). A node at depth 15
            // prints with the same indent as one at depth 12.
            if (t.isNotEmpty() || c.isNotEmpty() || e != null) println("  ".repeat(d.coerceAtMost(12)) + "t=$t c=$c e=$e")
            n.children.forEach { walk(it, d + 1) }
        }
        // Dialogs and popups are separate roots, so every root is walked, each headed by a --root
        // line.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { println("--root"); walk(it, 0) }
    }

    /**
     * Catches any Throwable, including assertion errors and waitUntil timeouts, dumps the screen
     * and rethrows the same object, so the test still fails with its original cause.
     */
    private fun probe(block: () -> Unit) = try { block() } catch (t: Throwable) { dump(); throw t }

    /** Signs [email] in (choosing the ACME tenant where asked) and opens [screen] from the drawer. */
    private fun openScreen(screen: String, email: String = "maria@acme.test", password: String = "maria-pass-1") {
        compose.signIn(email, password)
        // Only accounts whose email starts with admin get the tenant choice here. It picks the
        // first clickable node whose text contains the tenant name.
        if (email.startsWith("admin")) {
            compose.waitFor("Acme", substring = true)
            compose.onAllNodes(hasText("Acme", substring = true) and hasClickAction()).onFirst().performClick()
        }
        // The app bar title marks the signed-in frame; the drawer is opened only once it shows.
        compose.waitFor("TICKTALK")
        compose.onNodeWithContentDescription("Expand menu").performClick()
        // Expanding every drawer section puts screen names nested in groups into the tree, so the
        // next wait can find them.
        compose.onNodeWithContentDescription("Expand all").performClick()
        compose.waitFor(screen)
        // Takes the first node with exactly this text that also has a click action. A plain
        // heading with the same text is skipped.
        compose.onAllNodes(hasText(screen) and hasClickAction()).onFirst().performClick()
    }

    /** Opens a list's row by its [text] and opens every section of the form. */
    private fun openRow(text: String) {
        compose.waitFor(text)
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
        // The position caption appears once the form opens. The wait after it lasts until every
        // loading message is gone, so the fields hold the record's values before a test reads
        // them.
        compose.waitFor("in the list", substring = true)
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Opening the", substring = true)).fetchSemanticsNodes().isEmpty() }
        // A form of one section has no toggle; the drawer's own shows "Collapse all" by now.
        val toggles = compose.onAllNodesWithContentDescription("Expand all")
        if (toggles.fetchSemanticsNodes().isNotEmpty()) toggles.onFirst().performClick()
    }

    /**
     * hasText also matches a text field's current value, so a field can be found by what it holds.
     * If several match, the first is used.
     */
    private fun field(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label)).onFirst()

    /** Waits until a node described as [description] shows (a control read over the network). */
    private fun seeNamed(description: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Takes the last clickable match and scrolls to it before clicking, so a button below the fold
     * of a long form can still be pressed.
     */
    private fun click(label: String) = compose.onAllNodes(hasText(label) and hasClickAction()).onLast().performScrollTo().performClick()

    /** Presses [label] in the open dialog (its own root, drawn over the screen). */
    private fun answer(label: String) {
        compose.waitFor(label)
        // Both the form's button and the dialog's button of the same label (such as Save) match.
        // This relies on the dialog's button being the last match.
        compose.onAllNodes(hasText(label) and hasClickAction()).onLast().performClick()
    }

    /**
     * Reads one field of a stored record as a string, under the store's lock because the server
     * writes it from its own thread. The result is null when the record or the field is absent.
     */
    private fun text(pid: String, field: String) = synchronized(standIn.server.store) { standIn.server.store.get(pid)?.get(field)?.jsonPrimitive?.content }

    @Test
    fun scheduleListShowsSeededRowsAndARowOpensItsForm() = probe {
        openScreen("Schedule")
        // The seeded schedule has five rows, all on one page.
        compose.waitFor("Page 1 of 1 · 5 rows")
        openRow("Team stand-up")
        // The opened row is first of the five, so the caption reads 1 of 5.
        compose.waitFor("1 of 5 in the list")
        // Room 1 is this row's location, so its field appearing means the record's values have
        // loaded.
        compose.waitUntil(30_000) { compose.onAllNodes(hasSetTextAction() and hasText("Room 1")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aChangedTitleIsConfirmedAndSavedToTheServer() = probe {
        openScreen("Schedule")
        openRow("Team stand-up")
        compose.waitUntil(30_000) { compose.onAllNodes(hasSetTextAction() and hasText("Team stand-up")).fetchSemanticsNodes().isNotEmpty() }
        // The title field is found by its current value, then its whole text is replaced.
        field("Team stand-up").performTextReplacement("Team sit-down")
        click("Save")
        compose.waitFor("Save changes?")
        // The dialog confirms the edit. The write reaches the server asynchronously, so ce1's
        // stored title is polled rather than read once.
        answer("Save")
        compose.waitUntil(30_000) { text("ce1", "title") == "Team sit-down" }
        compose.waitFor("Saved.")
    }

    @Test
    fun cancelWithUnsavedChangesAsksToDiscardAndReturnsToTheList() = probe {
        openScreen("Schedule")
        openRow("Team stand-up")
        compose.waitUntil(30_000) { compose.onAllNodes(hasSetTextAction() and hasText("Room 1")).fetchSemanticsNodes().isNotEmpty() }
        field("Room 1").performTextReplacement("Room 9")
        // Because a field was edited, Cancel asks before discarding instead of leaving at once.
        click("Cancel")
        compose.waitFor("Discard unsaved changes?")
        answer("Discard")
        compose.waitFor("Page 1 of 1 · 5 rows")
        // Discarding must not write anything: ce1's stored location still holds the seeded value.
        assertEquals("Room 1", text("ce1", "location"))
    }

    @Test
    fun companyChatNewOpensAnEmptyFormThatSavesANewRow() = probe {
        openScreen("Company chat")
        // Waits for a seeded message, so the list has loaded before New Message is pressed.
        compose.waitFor("Welcome to the new workspace.")
        click("New Message")
        compose.waitFor("New Message")
        // The new form's Body field is empty, so it is matched by its label as a substring.
        compose.onNode(hasSetTextAction() and hasText("Body", substring = true)).performTextReplacement("Cake in the kitchen.")
        // A new row is written straight away; only changes to a saved row are confirmed.
        click("Save")
        // The new row's pid is not known, so every CompanyMessage row is scanned for the typed
        // body.
        compose.waitUntil(30_000) {
            synchronized(standIn.server.store) { standIn.server.store.rows("CompanyMessage").any { it["body"]?.jsonPrimitive?.content == "Cake in the kitchen." } }
        }
    }

    @Test
    fun myDetailsOpensTheSignedInUsersRecordAndSavesIt() = probe {
        openScreen("My Details")
        // This screen opens straight onto one record rather than a list. The test therefore waits
        // for the form's own Expand all and presses the first one found.
        seeNamed("Expand all")
        compose.onAllNodesWithContentDescription("Expand all").onFirst().performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasSetTextAction() and hasText("Santos")).fetchSemanticsNodes().isNotEmpty() }
        field("Santos").performTextReplacement("Santos-Lee")
        // Maria has no contact details yet: the linked sub-record is created with the save.
        compose.onNode(hasSetTextAction() and hasText("Contact Name", substring = true)).performTextReplacement("Home")
        click("Save")
        compose.waitFor("Save changes?")
        answer("Save")
        compose.waitUntil(30_000) { text("so2", "sname") == "Santos-Lee" }
        // contLoc holds a link object, and its pid names the contact record created with the save.
        // That record's name must be the typed value.
        val contact = standIn.server.store.get("so2")?.get("contLoc")?.jsonObject?.get("pid")?.jsonPrimitive?.content
        assertEquals("Home", contact?.let { text(it, "name") })
    }

    @Test
    fun historyListsARecordsSavesAndTheirChanges() = probe {
        openScreen("Company chat")
        openRow("The holiday party is on the 18th.")
        // History lists the record's saves. Tapping the admin's entry expands it to show the
        // change, here the record's creation.
        click("History")
        // The entry is matched by a substring of its time-and-author text.
        compose.waitFor("2026-12-10 12:30 · admin", substring = true)
        compose.onAllNodes(hasText("2026-12-10 12:30 · admin", substring = true) and hasClickAction()).onFirst().performClick()
        compose.waitFor("CREATE CompanyMessage")
    }

    @Test
    fun aRecordsPdfDownloadOpensInTheViewer() = probe {
        openScreen("Company chat")
        openRow("The holiday party is on the 18th.")
        click("Download PDF")
        // The viewer comes from the app's Koin container. The test polls its shown value until it
        // holds a document whose name ends in .pdf.
        val viewer = GlobalContext.get().get<DocumentViewer>()
        compose.waitUntil(30_000) { viewer.shown.value?.name?.endsWith(".pdf") == true }
    }

    /** Admin, who holds IMPORT, opens Schedule (an importable list) and the [group] of its More menu. */
    private fun openListMenu(group: String) {
        openScreen("Schedule", "admin@acme.test", "admin-pass-1")
        compose.waitFor("Page 1 of 1 · 5 rows")
        // The first node described as More is taken as the list's overflow button.
        compose.onAllNodesWithContentDescription("More").onFirst().performClick()
        click(group)
    }

    /** The file dialog the app asked the system for (the Storage Access Framework), once asked. */
    private fun fileDialog(): ShadowActivity.IntentForResult {
        // Robolectric records activities started for a result instead of launching them. The peek
        // waits without consuming the record, then the next call takes the recorded request off
        // the queue so a result can be sent back for it.
        compose.waitUntil(30_000) { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        return shadowOf(compose.activity).nextStartedActivityForResult
    }

    @Test
    fun anUploadedCsvIsImportedIntoTheList() = probe {
        openListMenu("Import")
        click("Upload CSV…")
        val dialog = fileDialog()
        // A content URI answered only by the shadow content resolver; the app reads through the
        // resolver, so no file is needed.
        val picked = Uri.parse("content://documents.test/events.csv")
        // The registered stream supplies a CSV with a header and one data row, using CRLF line
        // ends. The app reads it when it opens the picked URI.
        shadowOf(compose.activity.contentResolver).registerInputStream(picked, "title,kind,location\r\nBoard meeting,MEETING,Room 7\r\n".byteInputStream())
        // Delivers RESULT_OK with the picked URI for the recorded request, as if the user had
        // chosen the file in the system picker.
        shadowOf(compose.activity).receiveResult(dialog.intent, Activity.RESULT_OK, Intent().setData(picked))
        compose.waitFor("Import events.csv into Schedule?")
        answer("Import")
        // The CSV has one data row, so the progress line counts 1 row.
        compose.waitFor("Importing 1 row into Schedule", substring = true)
        compose.waitUntil(30_000) {
            synchronized(standIn.server.store) { standIn.server.store.rows("CalendarEvent").any { it["title"]?.jsonPrimitive?.content == "Board meeting" } }
        }
    }

    @Test
    fun theImportTemplateIsSavedWithTheListsColumns() = probe {
        openListMenu("Import")
        click("Template (CSV)")
        val dialog = fileDialog()
        val chosen = Uri.parse("content://documents.test/template.csv")
        val written = ByteArrayOutputStream()
        // Whatever the app writes to this URI lands in the in-memory buffer.
        shadowOf(compose.activity.contentResolver).registerOutputStream(chosen, written)
        shadowOf(compose.activity).receiveResult(dialog.intent, Activity.RESULT_OK, Intent().setData(chosen))
        // Polls until any byte arrives. Then the text must begin with pid followed by the list's
        // first columns in order.
        compose.waitUntil(30_000) { written.size() > 0 }
        assertTrue(written.toString().startsWith("pid,title,kind,"))
    }

    @Test
    fun aBatchUpdateOpensTheListedRowsInASheet() = probe {
        openListMenu("Batch")
        click("Update")
        // The sheet opens as a dialog, so the key cell is looked for only among the dialog's
        // descendants.
        compose.waitFor("Batch update: Schedule")
        // The sheet's rows come from the stand-in: ce1 is a cell of the sheet's key column, which the list does not show.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("ce1") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Admin opens the Staff group (g2): members maria, tom and nia; 6 of 35 screens granted. */
    private fun openStaffGroup() {
        openScreen("User Groups", "admin@acme.test", "admin-pass-1")
        openRow("Staff")
        // 6 of 35 is the seeded grant count that the matrix test steps up from.
        compose.waitFor("6 of 35 granted")
        // The members and the two-factor switch load on their own; "None yet." shows until they do.
        seeNamed("Remove tom")
    }


    /**
     * Runs the confirmed save that the group tests share: press Save, confirm in the dialog, then
     * wait for the Saved. notice.
     */
    private fun saveConfirmed() {
        click("Save")
        compose.waitFor("Save changes?")
        answer("Save")
        compose.waitFor("Saved.")
    }

    @Test
    fun groupPermissionMatrixGrantsAScreenAsANewLine() = probe {
        openStaffGroup()
        // Counts the link rows first, because granting one screen must add exactly one.
        val before = standIn.server.store.rows("ScreenUserGroupLink").size
        // The matrix cell's description holds the screen number and the right, matched as a
        // substring. The first such cell is scrolled to and toggled.
        compose.onAllNodes(hasContentDescription("360: View", substring = true)).onFirst().performScrollTo().performClick()
        // The counter moves from 6 to 7 on screen before anything is saved.
        compose.waitFor("7 of 35 granted")
        saveConfirmed()
        assertEquals(before + 1, standIn.server.store.rows("ScreenUserGroupLink").size)
    }

    @Test
    fun groupMembersLinkSetDropsARemovedMember() = probe {
        openStaffGroup()
        compose.onNodeWithContentDescription("Remove tom").performScrollTo().performClick()
        saveConfirmed()
        // Link rows are matched on their JSON text with the quoted id, so "g2" cannot also match
        // an id such as "g20".
        val members = standIn.server.store.rows("UserGroupUserLink")
            .filter { it["usrGrp"].toString().contains("\"g2\"") }.map { it["usr"].toString() }
        // Expects the removed member's id u3 to be gone and u2 to be kept. Both checks sit in one
        // assertion, so a failure shows both results.
        assertEquals(listOf(false, true), listOf(members.any { "\"u3\"" in it }, members.any { "\"u2\"" in it }))
    }

    @Test
    fun groupTwoFactorSwitchIsWritten() = probe {
        openStaffGroup()
        seeNamed("Require two-factor sign-in for this group's members")
        compose.onAllNodes(hasContentDescription("Require two-factor sign-in for this group's members")).onFirst()
            .performScrollTo().performClick()
        // No Save is pressed: the switch itself writes, and the stored flag's content becomes the
        // string true.
        compose.waitUntil(30_000) { text("g2", "twoFactorRequired") == "true" }
    }

    @Test
    fun usersFormOpensWithAccountSecurity() = probe {
        openScreen("Users", "admin@acme.test", "admin-pass-1")
        openRow("maria")
        // K3: the account's two-factor status is read, then its switch and the admin's buttons show.
        compose.waitFor("Require two-factor sign-in for this account")
        compose.waitFor("Change the email")
        // The tenants link set.
        seeNamed("Remove ACME")
    }

    @Test
    fun aNewAttendeePicksItsEventAndIsSaved() = probe {
        // Staff only view attendees (the stand-in refuses maria's save), so the admin adds one.
        openScreen("Calendar Event Attendees", "admin@acme.test", "admin-pass-1")
        compose.waitFor("New Calendar Event Attendee")
        click("New Calendar Event Attendee")
        // The form is ready once its Calendar Event field shows.
        compose.waitFor("Calendar Event", substring = true)
        compose.onNode(hasSetTextAction() and hasText("Name", substring = true)).performTextReplacement("Zoe Zed")
        // Typing part of an event title into the link field brings up matching events. The last
        // clickable node with the full title is taken as the suggestion.
        compose.onNode(hasSetTextAction() and hasText("Calendar Event", substring = true)).performTextReplacement("Client")
        compose.waitFor("Client visit")
        compose.onAllNodes(hasText("Client visit") and hasClickAction()).onLast().performClick()
        click("Save")
        // The saved row must carry the typed name and a calendarEvent link whose JSON text holds
        // the quoted id of ce2, the event picked.
        compose.waitUntil(30_000) {
            synchronized(standIn.server.store) {
                standIn.server.store.rows("CalendarEventAttendee").any { row ->
                    row["name"]?.jsonPrimitive?.content == "Zoe Zed" && row["calendarEvent"].toString().contains("\"ce2\"")
                }
            }
        }
    }

    @Test
    fun tenantFormSwitchesTwoFactorAndOffersTheFounderDelete() = probe {
        openScreen("Tenants", "admin@acme.test", "admin-pass-1")
        openRow("ACME")
        // K2: the founder sees the delete section once the erasure check has answered.
        seeNamed("Delete tenant ACME")
        // K1: the tenant's switch, once its status is read, writes at once.
        seeNamed("Require two-factor sign-in for this tenant and its branches")
        compose.onAllNodes(hasContentDescription("Require two-factor sign-in for this tenant and its branches")).onFirst()
            .performScrollTo().performClick()
        // Again no Save: t2's stored flag turns true straight from the switch.
        compose.waitUntil(30_000) { text("t2", "twoFactorRequired") == "true" }
    }

    @Test
    fun theFounderErasesATenantAndNothingPointsAtItAfter() = probe {
        openScreen("Tenants", "admin@acme.test", "admin-pass-1")
        openRow("ACME")
        seeNamed("Delete tenant ACME")
        compose.onNodeWithContentDescription("Delete tenant ACME").performScrollTo().performClick()
        // The confirmation field takes the tenant's code, typed exactly as shown.
        compose.onNodeWithContentDescription("Type the tenant code to confirm").performTextReplacement("ACME")
        click("Send the code")
        seeNamed("Code from your email")
        // The server's outbox keeps every mail it sent. The code comes from the latest one with
        // this delete subject, so no mail delivery is involved.
        compose.onNodeWithContentDescription("Code from your email").performTextReplacement(standIn.server.outbox.last { it.subject == "Delete ACME" }.code)
        click("Delete tenant")
        // Its user links, groups and their grants and members went with it; no row names it any more.
        val store = standIn.server.store
        // Scans every row of every entity for the quoted ids t2 or g1; any row that mentions
        // either counts as a reference that survived.
        fun naming() = synchronized(store) { store.entities.flatMap { store.rows(it) }.filter { "\"t2\"" in it.toString() || "\"g1\"" in it.toString() } }
        // Deletion finishes asynchronously, so the scan waits until the tenant record itself is
        // gone.
        compose.waitUntil(30_000) { synchronized(store) { store.get("t2") == null } }
        assertEquals(emptyList<Any>(), naming())
    }
}
