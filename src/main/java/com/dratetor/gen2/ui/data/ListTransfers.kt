package com.dratetor.gen2.ui.data

import androidx.compose.runtime.Composable
import com.dratetor.gen2.ui.common.MoreItem

/**
 * Everything the list screen adds beyond its own rendering: extra toolbar entries, plus the
 * dialogs they open.
 */
class ListTransfers(
    /** The entries added to the toolbar. */
    val items: List<MoreItem>,
    private val dialogs: @Composable () -> Unit,
) {
    /**
     * Renders the dialogs in the caller's composition. Call it where they should appear.
     */
    @Composable
    fun Dialogs() = dialogs()
}
