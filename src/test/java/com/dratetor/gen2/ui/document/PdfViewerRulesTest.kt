package com.dratetor.gen2.ui.document

import androidx.compose.runtime.mutableStateOf
import com.dratetor.gen2.ui.common.Notices
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules the PDF window rests on: the zoom ladder and fit to width, how wide a page is drawn,
 * the names a document is saved and titled under, and how a print, share or download reports.
 */
@RunWith(RobolectricTestRunner::class)
class PdfViewerRulesTest {

    /** The next message waiting to be shown, read from the notices' private queue. */
    @Suppress("UNCHECKED_CAST")
    private fun Notices.next(): String? =
        (javaClass.getDeclaredField("queue").apply { isAccessible = true }.get(this) as Channel<String>)
            .tryReceive().getOrNull()

    @Test
    fun zoomStepsAlongTheLadderAndStopsAtItsEnds() {
        assertEquals(1.10f, zoomIn(1.0f))
        assertEquals(0.90f, zoomOut(1.0f))
        // Off the ladder, a step lands on the next rung in that direction.
        assertEquals(0.80f, zoomIn(0.76f))
        assertEquals(0.75f, zoomOut(0.76f))
        assertEquals(MAX_ZOOM, zoomIn(MAX_ZOOM))
        assertEquals(MIN_ZOOM, zoomOut(MIN_ZOOM))
        assertEquals("76%", zoomLabel(0.764f))
    }

    @Test
    fun fitToWidthUsesTheWidestPageAsTurnedAndNeverEnlarges() {
        val pages = listOf(PageSize(612f, 792f), PageSize(400f, 300f))
        // 500 wide less two 16 margins over the widest page: 468 / 612.
        assertEquals(468f / 612f, fittingZoom(pages, 500f, 0), 0.0001f)
        // A quarter turn makes the 792-high page the widest.
        assertEquals(468f / 792f, fittingZoom(pages, 500f, 1), 0.0001f)
        assertEquals(1f, fittingZoom(pages, 3000f, 0))
        assertEquals(MIN_ZOOM, fittingZoom(pages, 20f, 0))
        assertEquals(1f, fittingZoom(emptyList(), 500f, 0))
    }

    @Test
    fun aDrawnPageIsCappedByItsPixelCountNotItsWidth() {
        val letter = PageSize(612f, 792f)
        assertEquals(1224, drawnWidth(letter, 1f, 2f))
        val capped = drawnWidth(letter, 4f, 3f)
        assertTrue(capped < 612 * 4 * 3)
        assertTrue(capped.toLong() * (capped * 792 / 612) <= MAX_DRAWN_PIXELS)
        // A tall narrow strip is not mistaken for a heavy page.
        assertEquals(300, drawnWidth(PageSize(100f, 5000f), 1f, 3f))
        assertEquals(1, drawnWidth(PageSize(0f, 10f), 1f, 1f))
    }

    @Test
    fun namesForSavingAndTitlesForShowing() {
        assertEquals("Invoice 7.pdf", pdfFileName("Invoice 7"))
        assertEquals("a_b_c.pdf", pdfFileName("a/b:c"))
        assertEquals("report.PDF", pdfFileName("report.PDF"))
        assertEquals("document.pdf", pdfFileName(" ... "))
        assertEquals("Invoice 7", documentTitle(" Invoice 7.pdf "))
        assertEquals("Document", documentTitle(".pdf"))
        assertTrue(isPdf("x.bin", "application/pdf; charset=binary"))
        assertTrue(isPdf("x.pdf", "application/octet-stream"))
        assertTrue(isPdf("x.PDF", ""))
        assertFalse(isPdf("x.pdf", "text/csv"))
    }

    @Test
    fun aHandOffShowsItsMessageOrItsFailureAndAlwaysReleasesBusy() = runBlocking {
        val notices = Notices()
        val busy = mutableStateOf(true)
        HandOffAction({ "This device cannot print." }, notices, busy)()
        assertFalse(busy.value)
        assertEquals("This device cannot print.", notices.next())

        busy.value = true
        HandOffAction({ throw IllegalStateException("No room to save it.") }, notices, busy)()
        assertFalse(busy.value)
        assertEquals("No room to save it.", notices.next())

        busy.value = true
        HandOffAction({ throw RuntimeException() }, notices, busy)()
        assertEquals("That could not be done.", notices.next())

        // Cancellation is not a failure to report, but busy is still released.
        busy.value = true
        try {
            HandOffAction({ throw CancellationException("left") }, notices, busy)()
            fail("cancellation must pass through")
        } catch (_: CancellationException) {
        }
        assertFalse(busy.value)
    }
}
