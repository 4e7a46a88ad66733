package com.dratetor.gen2.ui.lock

/** Connectivity of a link board. */
data class LinkAnalysis(
    /** lit[i]: whether tile i is lit. */
    val lit: List<Boolean>,
    val depth: List<Int>,
    /** Tiles that reach the hub. */
    val linked: Int,
    /** Whether the puzzle is solved. */
    val solved: Boolean,
)
