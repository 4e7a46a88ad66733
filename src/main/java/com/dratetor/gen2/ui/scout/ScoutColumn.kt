/*
 * Describes one column an entity offers, with options defaulting to empty.
 */
package com.dratetor.gen2.ui.scout

data class ScoutColumn(
    val name: String,
    val label: String,
    val kind: ScoutKind,
    val options: List<ScoutOption> = emptyList(),
)
