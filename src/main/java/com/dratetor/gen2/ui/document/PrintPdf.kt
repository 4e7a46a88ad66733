package com.dratetor.gen2.ui.document

/**
 * Hands the open [document]'s PDF to the platform's print dialog.
 */
internal class PrintPdf(
    private val document: ShownPdf,
) {
    /**
     * The message from printPdf passes through unchanged. Null means no notice.
     */
    suspend operator fun invoke(): String? = printPdf(document.name, document.bytes)
}
