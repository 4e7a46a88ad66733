package com.dratetor.gen2.ui.document

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.print.PrintManager
import androidx.core.content.FileProvider
import com.dratetor.gen2.ui.platform.AndroidHost
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens a pdf for page rendering. The renderer reads from a file
 * descriptor, so the bytes are written to a temporary file first, and
 * that file is deleted once the descriptor is open. A pdf the renderer
 * cannot open becomes [PdfUnreadable].
 */
suspend fun openPdf(bytes: ByteArray): PdfPages = withContext(Dispatchers.IO) {
    val directory = File(AndroidHost.context.cacheDir, "documents").apply { mkdirs() }
    val file = File.createTempFile("view", ".pdf", directory)
    try {
        file.writeBytes(bytes)
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val renderer = try {
            PdfRenderer(descriptor)
        } catch (error: Exception) {
            // The renderer was never built, so nothing else will close this descriptor.
            descriptor.close()
            // PdfRenderer throws SecurityException for a password-protected pdf. Any other failure
            // gets the general message.
            val why = if (error is SecurityException)
                "This PDF is protected and cannot be shown here."
            else
                "This PDF could not be read."
            throw PdfUnreadable(why)
        }
        AndroidPages(renderer, descriptor)
    } finally {
        // The open descriptor keeps the bytes readable after the name is removed. This also runs
        // when opening fails, so no temporary file is left behind.
        file.delete()
    }
}

/**
 * Printing runs on the main thread because the print dialog belongs to
 * the activity that is on screen. Returns a message when printing is
 * not possible, or null once the print job is handed to the system.
 */
suspend fun printPdf(name: String, bytes: ByteArray): String? {
    return withContext(Dispatchers.Main) {
        val activity = AndroidHost.activity
            ?: return@withContext "Printing is not available just now."
        val manager = activity.getSystemService(Context.PRINT_SERVICE) as? PrintManager
            ?: return@withContext "This device cannot print."
        // Null attributes leave paper size and the other print settings to the dialog.
        manager.print(documentTitle(name), WholeDocument(pdfFileName(name), bytes), null)
        null
    }
}

/**
 * Writes the pdf under the cache folder exposed through the file provider
 * and offers it to other apps through the share sheet. Returns a message
 * when no app can take it, otherwise null.
 */
suspend fun sharePdf(name: String, bytes: ByteArray): String? {
    val context = AndroidHost.context
    val uri = withContext(Dispatchers.IO) {
        val folder = File(context.cacheDir, "documents/shared").apply { mkdirs() }
        // A second share under the same name overwrites the earlier file. Files are kept because
        // the receiving app reads them later.
        val file = File(folder, pdfFileName(name)).also { it.writeBytes(bytes) }
        FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    }
    return withContext(Dispatchers.Main) {
        val title = documentTitle(name)
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The read grant covers the URI only when it is also in the clip data, which lets the
        // chosen app open the file.
        send.clipData = ClipData.newRawUri(title, uri)
        val chooser = Intent.createChooser(send, title)
        try {
            // The application context is not an activity, so starting from it needs a new task.
            AndroidHost.activity?.startActivity(chooser) ?: context.startActivity(
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            null
        } catch (error: ActivityNotFoundException) {
            "No app on this device can take a PDF."
        }
    }
}
