/*
 * Checks how scout result cells are shown. formatCell takes the raw string, the column key and
 * kind, the catalogue and the start table, and picks the display text from the column's kind.
 * numeric() decides right alignment from the kind alone, and resultLabel reads column headings
 * from the catalogue.
 */
package com.dratetor.gen2.ui.scout

import com.dratetor.gen2.ui.generated.scoutSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How result columns read: which are numbers, and how each kind of cell is shown. */
@RunWith(RobolectricTestRunner::class)
class ScoutCellsTest {

    /**
     * The catalogue is built with a single read permission, which is enough for the AppUser
     * columns used here.
     */
    private val catalogue = ScoutCatalogue(scoutSpec, listOf("APP_USER_READ"))

    /**
     * Every cell in these tests is read as a column of the AppUser table.
     */
    private fun cell(value: String?, key: String, kind: ScoutValueKind) =
        formatCell(value, ScoutResultColumn(key, kind), catalogue, "AppUser")

    @Test
    fun `numbers right-align and nothing else does`() {
        // Only INTEGER and DECIMAL columns count as numeric; ENUM and PERIOD columns do not, even
        // when the key names an aggregate.
        assertTrue(ScoutResultColumn("COUNT:", ScoutValueKind.INTEGER).numeric())
        assertTrue(ScoutResultColumn("SUM:amount", ScoutValueKind.DECIMAL).numeric())
        assertFalse(ScoutResultColumn("status", ScoutValueKind.ENUM).numeric())
        assertFalse(ScoutResultColumn("createdAt@MONTH", ScoutValueKind.PERIOD).numeric())
    }

    @Test
    fun `an enum code reads as its label, also under a lowest or highest total`() {
        assertEquals("ACTIVE", cell("ACTIVE", "status", ScoutValueKind.ENUM))
        // A "MIN:" prefix on the key still resolves the enum column behind it, so the cell shows
        // the same text as a plain status column.
        assertEquals("ACTIVE", cell("ACTIVE", "MIN:status", ScoutValueKind.ENUM))
        // A code the column does not know shows as it came.
        assertEquals("GONE", cell("GONE", "status", ScoutValueKind.ENUM))
    }

    @Test
    fun `booleans read yes and no, date-times drop seconds, blanks stay blank`() {
        // Boolean strings show as "Yes" and "No".
        assertEquals("Yes", cell("true", "twoFactorRequired", ScoutValueKind.BOOLEAN))
        assertEquals("No", cell("false", "twoFactorRequired", ScoutValueKind.BOOLEAN))
        // The ISO date-time string loses its seconds and the T and Z markers, so "20:15:42Z" shows
        // as "20:15".
        assertEquals("2026-12-16 20:15", cell("2026-12-16T20:15:42Z", "createdAt", ScoutValueKind.DATETIME))
        // A null value shows as an empty string, not as the text "null".
        assertEquals("", cell(null, "username", ScoutValueKind.TEXT))
    }

    @Test
    fun `whole numbers show no decimals, amounts two, and text that is no number passes`() {
        assertEquals("42", cell("42", "COUNT:", ScoutValueKind.INTEGER))
        // Only the ending is checked, so the test holds whatever decimal separator the locale
        // uses, while still requiring two places ("3.5" to "…50").
        assertTrue(cell("3.5", "AVG:amount", ScoutValueKind.DECIMAL).endsWith("50"))
        // A value that does not parse as a number is shown unchanged, with no exception.
        assertEquals("n/a", cell("n/a", "SUM:amount", ScoutValueKind.DECIMAL))
    }

    @Test
    fun `result columns are labelled from the catalogue`() {
        assertEquals("Username", resultLabel(catalogue, "AppUser", "username"))
        // An aggregate key with no field still gets a non-empty heading.
        assertTrue(resultLabel(catalogue, "AppUser", "COUNT:").isNotEmpty())
    }
}
