@file:JvmName("NoticesKt")

package com.dratetor.gen2.ui.common

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Defaults to null, so code outside a provider gets no Notices and must handle that.
 */
internal val LocalNotices: ProvidableCompositionLocal<Notices?> = staticCompositionLocalOf { null }

/**
 * The trigger only appears once the actions row above has scrolled away, so it marks "the
 * buttons are out of view" rather than duplicating them. `derivedStateOf` keeps the threshold
 * comparison off the per-frame path, and the scope is taken from the call site rather than
 * passed in, so the caller doesn't have to thread one through.
 */
@Composable
internal fun BoxScope.BackToTop(scroll: ScrollState, actionsBottom: Int) {
    // Lets the derived state below read the newest actionsBottom without being recreated when it
    // changes.
    val bottom by rememberUpdatedState(actionsBottom)
    val shown by remember(scroll) { derivedStateOf { scroll.value > bottom } }
    // Shown only once the offset is strictly past the actions row: with actionsBottom 300, an
    // offset of 300 hides the button and 301 shows it.
    if (!shown) return

    val scope = rememberCoroutineScope()
    // Remembered so recompositions reuse one click handler until the scope or scroll state
    // changes.
    val onClick = remember(scope, scroll) { { scope.launch { scroll.animateScrollTo(0) }; Unit } } // Unit makes the lambda a () -> Unit
    SmallFloatingActionButton(
        onClick = onClick,
        modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp),
    ) {
        Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Back to top")
    }
}
