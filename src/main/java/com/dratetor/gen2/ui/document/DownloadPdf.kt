package com.dratetor.gen2.ui.document

import com.dratetor.gen2.ui.platform.saveFile

/**
 * Downloads the open [document]'s PDF as a named file through [saveFile].
 * Always returns `null`, so no notice follows.
 */
internal class DownloadPdf(
    private val document: ShownPdf,
) {
    suspend operator fun invoke(): String? {
        // Returns null after saving, so no notice follows. A throw from saveFile propagates.
        saveFile(pdfFileName(document.name), "application/pdf", document.bytes)
        return null
    }
}
