package com.dratetor.gen2.ui.platform

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Counts what currently stands on top of the page; while the count is above
 * zero the page presents as covered. Counting rather than flagging keeps
 * simultaneous claims apart.
 */
object PageCovers {
    /**
     * Compose state, so anything reading [covered] during composition recomposes when the count
     * changes.
     */
    var open by mutableIntStateOf(0)
        private set

    /** Whether anything is standing over the page. */
    val covered: Boolean get() = open > 0

    internal fun add() {
        open += 1
    }

    internal fun remove() {
        open -= 1
    }
}
