package com.dratetor.gen2.ui.keys

import kotlinx.coroutines.delay

/**
 * Deal the keys, wait a second, then fix them if any were dealt.
 */
internal suspend fun dealThenFix(layer: ShortcutLayer) {
    layer.deal()
    delay(SETTLE_MS)
    // If nothing was dealt, the layer stays unfixed and the next deal starts afresh.
    if (layer.keys.isNotEmpty()) layer.fixed = true
}
