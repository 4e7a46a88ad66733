package com.dratetor.gen2.ui.scout

import kotlinx.serialization.Serializable

/**
 * Column metadata: a registry-style [key] and the [kind] of value held by
 * the column's cells.
 */
@Serializable
public data class ScoutResultColumn(
    val key: String,
    val kind: ScoutValueKind,
)
