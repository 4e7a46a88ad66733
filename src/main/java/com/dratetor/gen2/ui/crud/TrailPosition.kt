package com.dratetor.gen2.ui.crud

/**
 * Where the crumb being viewed sits: its [trail], its [position] within that trail's
 * page, and its row's [pid].
 */
data class TrailPosition(val trail: RowTrail, val position: Int, val pid: String)
