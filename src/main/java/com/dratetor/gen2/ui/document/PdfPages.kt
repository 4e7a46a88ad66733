package com.dratetor.gen2.ui.document

import androidx.compose.ui.graphics.ImageBitmap

/**
 * An opened PDF: the sizes of its pages, and drawing a page at a given width.
 */
interface PdfPages {
    val pages: List<PageSize>

    /**
     * index is a position in pages; width is in pixels.
     */
    suspend fun draw(index: Int, width: Int): ImageBitmap

    fun close()
}
