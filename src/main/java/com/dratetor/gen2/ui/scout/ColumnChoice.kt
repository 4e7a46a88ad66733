package com.dratetor.gen2.ui.scout

/** A column output choice. */
data class ColumnChoice(
    val path: String, val label: String, val short: String, val kind: ScoutKind,
    val options: List<ScoutOption> = emptyList(),
)
