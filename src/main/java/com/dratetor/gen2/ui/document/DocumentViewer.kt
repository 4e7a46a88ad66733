package com.dratetor.gen2.ui.document

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the PDF currently shown, or null when none is.
 */
class DocumentViewer {
    private val current = MutableStateFlow<ShownPdf?>(null)
    val shown: StateFlow<ShownPdf?> = current.asStateFlow()

    /** Shows the named PDF. */
    fun show(name: String, bytes: ByteArray) {
        // Replaces whatever PDF was shown; one is held at a time.
        current.value = ShownPdf(name, bytes)
    }

    fun close() {
        // Null means no PDF is shown.
        current.value = null
    }
}
