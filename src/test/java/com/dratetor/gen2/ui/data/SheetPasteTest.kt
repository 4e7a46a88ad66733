package com.dratetor.gen2.ui.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The batch sheet: clipboard parsing, where a paste lands, what a save sends, and the reset. */
@RunWith(RobolectricTestRunner::class)
class SheetPasteTest {

    private val data = SheetData(
        label = "Products",
        columns = listOf(
            SheetColumn("Code", key = true),
            SheetColumn("Name"),
            SheetColumn("Note (Ignored)", readOnly = true),
            SheetColumn("Qty"),
        ),
        rows = listOf(listOf("A", "Alpha", "x", "1"), listOf("B", "Beta", "y")),
        skipped = listOf(false, true),
    )

    private fun row(sheet: SheetModel, r: Int) = (0 until sheet.columns.size).map { sheet.value(r, it) }

    @Test
    fun clipboardTextSplitsOnTabsAndLineBreaksAndHonoursQuotes() {
        assertEquals(
            listOf(listOf("a\tb", "c"), listOf("say \"hi\"", ""), listOf("two\nlines")),
            parseClipboard("\"a\tb\"\tc\r\n\"say \"\"hi\"\"\"\t\n\"two\nlines\"\n"),
        )
        // A quote that is not closed, or text after the closing one, reads the cell as typed.
        assertEquals(listOf(listOf("\"open", "x"), listOf("\"q\"tail")), parseClipboard("\"open\tx\n\"q\"tail"))
    }

    @Test
    fun aPasteLandsInEditableCellsAndStopsAtTheRightEdge() {
        val sheet = SheetModel(data, update = true)
        // A loaded, kept row holds its key; a skipped row does not.
        assertFalse(sheet.editable(0, 0))
        assertTrue(sheet.editable(1, 0))
        assertFalse(sheet.editable(1, 2))

        assertNull(sheet.paste(0, 1, "Alpha2\tnote\t5\textra\nBeta2"))
        assertEquals(listOf("A", "Alpha2", "x", "5"), row(sheet, 0))
        assertEquals(listOf("B", "Beta2", "y", ""), row(sheet, 1))
        assertTrue(sheet.edited)
    }

    @Test
    fun aHeaderRowNamesTheColumnsAndALongPasteGrowsTheSheet() {
        val sheet = SheetModel(data, update = true)
        // "Note" answers to the read-only "Note (Ignored)" column, which still takes nothing.
        assertNull(sheet.paste(1, 0, "Qty\tNote\tName\n7\tz\tGamma\n8\t\tDelta"))
        assertEquals(listOf("B", "Gamma", "y", "7"), row(sheet, 1))
        assertEquals(listOf("", "Delta", "", "8"), row(sheet, 2))
        assertEquals(3, sheet.rowCount)
    }

    @Test
    fun aPasteOfMoreThanAThousandRowsIsRefusedWhole() {
        val sheet = SheetModel(data, update = false)
        val text = (1..PASTE_ROWS + 1).joinToString("\n") { "r$it" }
        val refused = sheet.paste(0, 1, text)
        assertTrue(refused!!.contains("at most"))
        assertEquals("", sheet.value(0, 1))
        assertFalse(sheet.edited)
        assertEquals(BLANK_ROWS, sheet.rowCount)
        // Under a header line, a thousand rows still land.
        assertNull(sheet.paste(0, 0, "Name\n" + (1..PASTE_ROWS).joinToString("\n") { "r$it" }))
        assertEquals("r1000", sheet.value(PASTE_ROWS - 1, 1))
    }

    @Test
    fun aSaveSendsChangedSkippedAndFilledNewRowsOnly() {
        val sheet = SheetModel(data, update = true)
        // Nothing changed: only the skipped row goes, padded to the columns.
        assertEquals(listOf(listOf("B", "Beta", "y", "")), sheet.rowsToSend())
        sheet.set(0, 3, "2")
        sheet.addRow()
        sheet.addRow()
        // A new row holding text only in a read-only column is not sent.
        sheet.set(2, 2, "ignored")
        sheet.set(3, 1, "New")
        assertEquals(
            listOf(listOf("A", "Alpha", "x", "2"), listOf("B", "Beta", "y", ""), listOf("", "New", "", "")),
            sheet.rowsToSend(),
        )

        sheet.resetAll()
        assertEquals(listOf("A", "Alpha", "x", "1"), row(sheet, 0))
        assertEquals(2, sheet.rowCount)
        assertFalse(sheet.edited)
    }
}
