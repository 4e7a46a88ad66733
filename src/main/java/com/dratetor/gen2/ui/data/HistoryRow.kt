package com.dratetor.gen2.ui.data

/**
 * One row of an aggregate: entity type + row id. Its history is read through
 * the audit records of this row.
 */
data class HistoryRow(val entity: String, val pid: String)
