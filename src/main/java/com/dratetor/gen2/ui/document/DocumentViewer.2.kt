package com.dratetor.gen2.ui.document

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject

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
