package com.dratetor.gen2.ui.scout

import kotlinx.serialization.Serializable

/**
 * One result row. [pid] is the PID that produced the row, or null when
 * absent; [cells] holds the row's cell values, any of which may be null.
 */
@Serializable
public data class ScoutResultRow(
    val pid: String? = null,
    val cells: List<String?> = emptyList(),
)
