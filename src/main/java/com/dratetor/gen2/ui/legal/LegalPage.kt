package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.auth.AlertTone
import com.dratetor.gen2.ui.auth.AuthAlert
import com.dratetor.gen2.ui.lock.Lights
import com.dratetor.gen2.ui.theme.LocalAppTheme
import kotlinx.coroutines.CancellationException
import org.koin.compose.koinInject

private val NavBeside = 900.dp

/**
 * The Legal pages screen: one document at a time, with the other documents in a [Nav] beside it on a wide
 * screen or a [DocumentChoice] above it on a narrow one. A [TopBar] above carries the way back.
 *
 * @param doc the key of the document shown.
 * @param onOpen opens another document's page by its key.
 * @param onBack returns to wherever the visitor came from.
 * @param leave the label and the action for leaving the Legal pages.
 */
@Composable
fun LegalPage(
    doc: String?,
    onOpen: (String) -> Unit,
    onBack: (() -> Unit)?,
    leave: Pair<String, () -> Unit>?,
) {
    val library: LegalLibrary = koinInject()
    val tokens = LocalAppTheme.current.tokens
    // One fetch for all documents, remembered across switches and resizes — not re-fetched per document.
    var set by remember { mutableStateOf<LegalSet?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on library only, so changing doc or resizing never starts another load.
    LaunchedEffect(library) {
        try {
            set = library.load()
        } catch (thrown: Exception) {
            // Cancellation is an Exception too, so it is rethrown; otherwise leaving the screen
            // mid-load would set failed and the coroutine would not end as cancelled.
            if (thrown is CancellationException) throw thrown
            failed = true
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(tokens.bgDefault),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first so it stays behind everything laid over it in this Box.
        Lights()
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Exactly 900dp already counts as wide.
            val wide = maxWidth >= NavBeside
            // Each document starts scrolled to the top.
            val page = remember(doc) { ScrollState(0) }
            // The top bar is inside the scrolling column, so it scrolls away with the page.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(page),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TopBar(onBack, leave)
                // The width cap applies before fillMaxWidth, so content fills up to 1200dp and is
                // centred beyond it: at 1600dp, 200dp is left each side.
                Column(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .widthIn(max = 1200.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = if (wide) 40.dp else 24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Copied to a local because a delegated state var cannot be smart-cast; the
                    // branches below rely on current being non-null after the null check.
                    val current = set
                    // The failure check comes first so that, once loading fails and set stays
                    // null, the error replaces the spinner.
                    when {
                        failed -> AuthAlert(
                            "The Legal pages could not be loaded. Reload the page to try again.",
                            tone = AlertTone.ERROR,
                        )
                        current == null -> Box(
                            Modifier.fillMaxWidth().padding(48.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(
                                Modifier.semantics { contentDescription = "Reading the Legal pages" },
                            )
                        }
                        // Side by side at desktop width; one stacked column (page choice above its article) below it.
                        wide -> Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(48.dp)) {
                            val active = current.shown(doc).id
                            // The nav is fixed and the article takes the rest: in a 1200dp column,
                            // 1200 − 32 padding − 260 − 48 gap leaves 860dp.
                            Nav(current, active, onOpen, Modifier.width(260.dp))
                            Article(current, current.shown(doc), onOpen, Modifier.weight(1f))
                        }
                        else -> Column(verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.Start) {
                            DocumentChoice(current, current.shown(doc), onOpen)
                            Article(current, current.shown(doc), onOpen, Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
}
