package com.dratetor.gen2.ui.document

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.dratetor.gen2.ui.session.DeviceHttp
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** PDF pages rendered with the platform PdfRenderer. */
internal class AndroidPages(
    private val renderer: PdfRenderer,
    private val descriptor: ParcelFileDescriptor,
) : PdfPages {
    /**
     * Sizes are read once at construction; each page is closed before the next opens.
     */
    override val pages = List(renderer.pageCount) { index ->
        renderer.openPage(index).use { PageSize(it.width.toFloat(), it.height.toFloat()) }
    }

    /**
     * Read and written only under the lock.
     */
    private var closed = false

    /** The renderer offers only one open page at a time; close waits out the draw. */
    private val lock = Mutex()

    /** Draws the page at the given width, under the lock, on the IO dispatcher. */
    override suspend fun draw(index: Int, width: Int): ImageBitmap = lock.withLock {
        // A draw queued behind a finished close throws here instead of touching the closed
        // renderer.
        check(!closed) { "The PDF has been closed." }
        withContext(Dispatchers.IO) {
            renderer.openPage(index).use { page ->
                val height = (width.toFloat() * page.height / page.width).roundToInt().coerceAtLeast(1)
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // Areas the PDF leaves unpainted show the bitmap's own colour, so start from white.
                bitmap.eraseColor(Color.WHITE)
                // RENDER_MODE_FOR_DISPLAY, for screen rather than print.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmap.asImageBitmap()
            }
        }
    }

    /**
     * Closes the renderer and the descriptor under the lock, on the device scope,
     * ignoring failures.
     */
    override fun close() {
        // Returns before anything is closed; the close waits for any draw in progress.
        DeviceHttp.scope.launch {
            lock.withLock {
                closed = true
                runCatching { renderer.close() }
                runCatching { descriptor.close() }
            }
        }
    }
}
