/*
 * Hands a finished pdf to the Android print framework without rendering pages. onLayout reports a
 * document whose page count is left unset. onWrite then copies the stored bytes whole into the
 * descriptor the system supplies.
 */
package com.dratetor.gen2.ui.document

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.FileOutputStream

/** The whole pdf, written when the print manager is ready for it. */
internal class WholeDocument(
    private val name: String,
    private val bytes: ByteArray
) : PrintDocumentAdapter() {
    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        // The layout counts as changed only when the attributes differ, so a repeat call with
        // equal attributes can skip another write.
        if (cancellationSignal.isCanceled) callback.onLayoutCancelled()
        else callback.onLayoutFinished(
            PrintDocumentInfo.Builder(name)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build(),
            oldAttributes != newAttributes
        )
    }

    override fun onWrite(
        pages: Array<PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback
    ) {
        try {
            // The full bytes are written whatever ranges were asked for, which is why ALL_PAGES is
            // reported.
            FileOutputStream(destination.fileDescriptor).use { it.write(bytes) }
            if (cancellationSignal.isCanceled) callback.onWriteCancelled()
            else callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (error: Exception) {
            // The message passed on may be null.
            callback.onWriteFailed(error.message)
        }
    }
}
