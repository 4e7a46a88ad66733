package com.dratetor.gen2.ui.document

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.koin.compose.koinInject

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

/**
 * Shows the document the [DocumentViewer] currently holds, until it is closed.
 */
@Composable
fun DocumentViewerHost() {
    val viewer = koinInject<DocumentViewer>()
    val shown by viewer.shown.collectAsStateWithLifecycle()

    // Close the document however the host goes away, not only when a close button is pressed.
    DisposableEffect(viewer) { onDispose { viewer.close() } }

    val document = shown ?: return
    // Keyed on the document, so opening another one starts PdfViewer afresh instead of carrying
    // over state remembered for the previous document.
    key(document) {
        PdfViewer(document, viewer::close)
    }
}
