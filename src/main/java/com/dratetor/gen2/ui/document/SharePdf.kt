package com.dratetor.gen2.ui.document

/**
 * Shares the open [document]'s PDF through the platform's share sheet.
 */
internal class SharePdf(
    private val document: ShownPdf,
) {
    /**
     * The message from sharePdf passes through unchanged. Null means no notice.
     */
    suspend operator fun invoke(): String? = sharePdf(document.name, document.bytes)
}
