/*
 * Immutable value holding a path, label and kind, plus an optional column or link choice.
 */
package com.dratetor.gen2.ui.scout

data class Subject(
    val path: String,
    val label: String,
    val kind: ScoutKind,
    val column: ColumnChoice? = null,
    val link: LinkChoice? = null,
)
