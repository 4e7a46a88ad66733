/*
 * Checks RowTrail, which turns a position in a list of known size into a row key: one page of keys
 * is given up front, and other pages come from a suspending reader. rowStepperStep moves along a
 * trail, opens the row it lands on and records the new position in RowTrails. The rest checks how
 * rowLabel, detailText, rowTitle and entityLabel turn related rows and entity names into display
 * text.
 */
package com.dratetor.gen2.ui.crud

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The row trail's positions and steps, and how related rows are labelled. */
@RunWith(RobolectricTestRunner::class)
class RowTrailAndLabelsTest {

    @Test
    fun aTrailReadsMissingPositionsAPageAtATime() = runBlocking {
        // Records every (offset, limit) the reader is asked for, so the test can count page reads.
        val reads = mutableListOf<Pair<Int, Int>>()
        // 45 rows; the page at offset 20 is known, the rest is read on demand in pages of 20.
        val trail = RowTrail(45, 20, (20 until 40).map { "p$it" }, 20) { offset, limit ->
            reads += offset to limit
            (offset until minOf(offset + limit, 45)).map { "p$it" }
        }
        // 25 lies inside the known page, positions 20 to 39, so no read happens.
        assertEquals("p25", trail.at(25))
        assertTrue(reads.isEmpty())
        // 41 falls in the page at 40. The reader is asked for offset 40 and limit 20, and returns
        // only p40 to p44 because there are 45 rows.
        assertEquals("p41", trail.at(41))
        assertEquals("p44", trail.at(44))
        // One read served both positions of the last page.
        assertEquals(listOf(40 to 20), reads)
        // Positions outside 0 until 45 give null without a read.
        assertNull(trail.at(45))
        assertNull(trail.at(-1))
    }

    @Test
    fun aFailedPageIsReadAgainNextTime() = runBlocking {
        var fail = true
        // Ten rows, none known in advance, read in pages of five.
        val trail = RowTrail(10, 0, emptyList(), 5) { offset, limit ->
            if (fail) error("offline")
            (offset until offset + limit).map { "p$it" }
        }
        // The reader's error comes out of at(). The page is not kept as read, so the next call
        // asks the reader again.
        assertTrue(runCatching { trail.at(2) }.isFailure)
        fail = false
        assertEquals("p2", trail.at(2))
    }

    @Test
    fun steppingMovesTheStoredPositionAndOpensTheRow() = runBlocking {
        // All three keys are known, so the reader is never needed.
        val trail = RowTrail(3, 0, listOf("a", "b", "c"), 3) { _, _ -> emptyList() }
        val trails = RowTrails()
        trails.put("Thing", TrailPosition(trail, 0, "a"))
        val opened = mutableListOf<String>()
        val failed = mutableStateOf(false)
        val stepping = mutableStateOf(true)
        rowStepperStep(trail, 1, trails, "Thing", { opened += it }, failed, stepping)
        assertEquals(listOf("b"), opened)
        // The new position is stored against the row it opened. The entry for "a" is replaced, not
        // kept beside it.
        assertEquals(1, trails.of("Thing", "b")!!.position)
        // The position belongs to the row it was stored for only.
        assertNull(trails.of("Thing", "a"))
        // The stepping flag is cleared once the step ends.
        assertFalse(stepping.value)
        // Past the end: nothing opens and the step reports the failure.
        rowStepperStep(trail, 3, trails, "Thing", { opened += it }, failed, stepping)
        // The failed flag is set and the open callback is not called again.
        assertTrue(failed.value)
        assertEquals(listOf("b"), opened)
    }

    @Test
    fun aRelatedRowIsLabelledByItsDisplayFields() {
        val user = buildJsonObject { put("pid", "u1"); put("fname", "Ada"); put("sname", " "); put("busName", "Calc") }
        // Blank display values are skipped and the rest are joined with a space.
        assertEquals("Ada Calc", rowLabel(user, listOf("fname", "sname", "busName")))
        // Without display fields the label falls back to code, then name, then the key.
        assertEquals("ACME", rowLabel(row("pid" to "t1", "code" to "ACME"), emptyList()))
        // A listed display field that the row lacks falls through to the pid.
        assertEquals("t1", rowLabel(row("pid" to "t1"), listOf("code")))
        assertEquals("t1", rowLabel(row("pid" to "t1", "code" to " "), emptyList()))
        // Dotted display fields read nested rows.
        val line = buildJsonObject { put("pid", "l1"); put("auhd", buildJsonObject { put("entity", "Tenant") }) }
        assertEquals("Tenant", rowLabel(line, listOf("auhd.entity")))
    }

    @Test
    fun aDetailLineShowsARelationshipThroughItsTargetLabel() {
        // The relationship's target is labelled by its "code" field.
        val tenant = RelationshipSpec("tenant", "Tenant", RelationKind.FOREIGN_KEY, "Tenant", "Tenant", listOf("code"), nullable = true)
        val spec = entity(
            fields = listOf(FieldSpec("tenant", "Tenant", Control.REFERENCE), FieldSpec("active", "Active", Control.CHECKBOX)),
            relationships = listOf(tenant),
        )
        val read = buildJsonObject {
            put("tenant", buildJsonObject { put("pid", "t1"); put("code", "ACME") })
            put("active", true)
        }
        // The reference field's value is a nested row, shown by its target label. A true checkbox
        // reads "Yes".
        assertEquals("ACME", detailText(spec, read, spec.field("tenant")!!, EntityNames()))
        assertEquals("Yes", detailText(spec, read, spec.field("active")!!, EntityNames()))
    }

    @Test
    fun entityNamedFieldsReadThroughTheNameTables() {
        val names = EntityNames(labels = mapOf("CalendarEvent" to "Calendar Event"))
        val spec = entity(
            fields = listOf(FieldSpec("entity", "Record", Control.TEXT, names = FieldNames.Entity)),
            displayFields = listOf("entity"),
        )
        // A field marked FieldNames.Entity shows its value through the labels table.
        assertEquals("Calendar Event", rowTitle(spec, row("pid" to "h1", "entity" to "CalendarEvent"), names))
        // An unregistered name is derived from the key.
        assertEquals("Report Section", entityLabel("ReportSection", names))
    }
}
