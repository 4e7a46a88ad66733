/*
 * Drives a FormController for a new row: save runs the field checks, onValue and onPick clear
 * problems, and cancel with confirmDiscard guards leaving an edited form. The controller's uiState
 * holds the problems keyed by field or relationship name, a shared message, busy and
 * confirmingDiscard. Work is launched on an unconfined dispatcher, so state is read straight after
 * each call, and the scope and HTTP client are closed after every test.
 */
package com.dratetor.gen2.ui.crud

import com.dratetor.gen2.ui.auth.AuthApi
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.data.SessionSignals
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The form's checks before a save: which fields and pickers it flags, and how edits clear them. */
@RunWith(RobolectricTestRunner::class)
class FormValidationTest {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Unconfined starts
     * coroutines on the calling thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private val http = HttpClient()

    private val spec = entity(
        fields = listOf(
            FieldSpec("code", "Code", Control.TEXT, editable = true, required = true),
            FieldSpec("seq", "Seq", Control.INTEGER, editable = true),
            FieldSpec("tenant", "Tenant", Control.REFERENCE),
        ),
        relationships = listOf(
            RelationshipSpec("tenant", "Tenant", RelationKind.FOREIGN_KEY, "Tenant", "Tenant", listOf("code"), nullable = false),
            RelationshipSpec("createdBy", "Created By", RelationKind.FOREIGN_KEY, "AppUser", "App User", listOf("username"), nullable = false, owned = true),
        ),
    )

    /**
     * row = null makes every form a new record; saved gathers what onSaved receives, and every
     * test here uses the default list.
     */
    private fun form(saved: MutableList<Any> = mutableListOf()) = FormController(
        spec = spec,
        row = null,
        repository = EntityRepository(GraphQLClient(http)),
        sessions = SessionStore(AuthApi(http), SessionSignals(), scope, null),
        scope = scope,
        onSaved = { saved += it },
    )

    /**
     * Cancels launched work first, then closes the client that work may use.
     */
    @After
    fun close() {
        scope.cancel()
        http.close()
    }

    @Test
    fun aSaveWithProblemsFlagsThemAndWritesNothing() {
        val form = form()
        // Only seq is set, to a fraction, so code and tenant stay blank.
        form.onValue(spec.field("seq")!!, "1.5")
        form.save()
        val state = form.uiState.value
        assertEquals(
            mapOf("code" to "Code is required", "seq" to "A whole number.", "tenant" to "Tenant is required"),
            state.problems,
        )
        // The owned reference is the server's to fill, so it is never asked for.
        assertFalse("createdBy" in state.problems)
        assertEquals("Some fields need looking at.", state.message)
        // busy is false because the save stops at the checks.
        assertFalse(state.busy)
    }

    @Test
    fun anEditClearsItsOwnProblemAndTheMessageGoesWithTheLast() {
        val form = form()
        // Flags code and tenant before any edit.
        form.save()
        form.onValue(spec.field("code")!!, "ACME")
        // Entering code removes only its own problem, and the message stays while tenant is still
        // flagged.
        assertEquals(setOf("tenant"), form.uiState.value.problems.keys)
        assertEquals("Some fields need looking at.", form.uiState.value.message)
        // Picking the tenant clears the last problem, and the message goes with it.
        form.onPick(spec.relationships.first(), "t1", "ACME")
        assertTrue(form.uiState.value.problems.isEmpty())
        assertEquals(null, form.uiState.value.message)
    }

    @Test
    fun leavingAnEditedFormAsksFirst() {
        val form = form()
        var left = false
        form.cancel { left = true }
        // Untouched: it leaves at once.
        assertTrue(left)
        left = false
        form.onValue(spec.field("code")!!, "X")
        form.cancel { left = true }
        // With an edit made, cancel waits for confirmation instead of leaving.
        assertFalse(left)
        assertTrue(form.uiState.value.confirmingDiscard)
        form.confirmDiscard()
        assertTrue(left)
        // Discarding also clears the edited flag.
        assertFalse(form.edited)
    }
}
