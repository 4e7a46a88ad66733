/*
 * Holds one serializable page of scout results: columns, rows, and paging counts.
 */
package com.dratetor.gen2.ui.scout

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from input decode as empty lists or zero.
 */
@Serializable
data class ScoutResults(
    val columns: List<ScoutResultColumn> = emptyList(),
    val rows: List<ScoutResultRow> = emptyList(),
    val totalRows: Int = 0,
    val offset: Int = 0,
    val limit: Int = 0,
)
