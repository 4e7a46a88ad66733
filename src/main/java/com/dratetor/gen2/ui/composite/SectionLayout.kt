package com.dratetor.gen2.ui.composite

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Per-section "open" state for one composite node. Keys are section names;
 * [open] is a snapshot map, so writing it recomposes the pages that read it.
 */
class SectionLayout(
    /** Section name -> ordinal. */
    val order: Map<String, Int>,
    val open: SnapshotStateMap<String, Boolean> = mutableStateMapOf(),
) {
    /** Expands or collapses every section at once; each entry then toggles freely. */
    fun openAll(open: Boolean) {
        // Only names listed in order are written; keys already in open but absent from order keep
        // their value.
        for (name in order.keys) this.open[name] = open
    }
}
