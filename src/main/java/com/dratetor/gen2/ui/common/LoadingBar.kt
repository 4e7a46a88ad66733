package com.dratetor.gen2.ui.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.data.RequestActivity
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

/** Delay before the bar first appears for an operation. */
private const val SHOW_AFTER_MS: Long = 250

/** Delay before the bar vanishes after the last operation ends. */
private const val LINGER_MS: Long = 200

/** Alpha of the inactive (track) part of the indicator. */
private const val TRACK_ALPHA: Float = 0.3f

/**
 * Shows an indeterminate progress bar while *any* operation is in flight,
 * or while [now] is set.
 *
 * To avoid the bar flickering on fast requests, it only becomes visible if an
 * operation is still running after [SHOW_AFTER_MS], unless [now] is set, in
 * which case it shows immediately. Once all operations end, the bar lingers
 * for [LINGER_MS] and then disappears.
 */
@Composable
fun LoadingBar(modifier: Modifier = Modifier, now: Boolean = false) {
    val activity: RequestActivity = koinInject()
    val inFlight by activity.inFlight.collectAsStateWithLifecycle()
    val busy = now || inFlight > 0

    // Starts as [now] so an immediate bar is drawn on the first frame, before the effect runs;
    // later changes to [now] take effect only through the effect below.
    var shown by remember { mutableStateOf(now) }

    // Keyed on [busy], so each flip cancels the pending delay: a request ending within 250 ms
    // never shows the bar, and one starting within the 200 ms linger keeps it visible.
    LaunchedEffect(busy) {
        if (busy) {
            if (!now) delay(SHOW_AFTER_MS)
            shown = true
        } else {
            delay(LINGER_MS)
            shown = false
        }
    }

    if (shown) {
        val primary = MaterialTheme.colorScheme.primary
        // The track is primary at 30% alpha composited over the background, so the track colour is
        // opaque.
        LinearProgressIndicator(
            modifier =
                modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .semantics { contentDescription = "Loading" },
            color = primary,
            trackColor = primary.copy(alpha = TRACK_ALPHA).compositeOver(MaterialTheme.colorScheme.background),
            gapSize = 0.dp,
        )
    }
}
