/*
 * Bundles six strings into one value compared by content, with copy support.
 */
package com.dratetor.gen2.ui.data

data class HistorySpec(
    val document: String,
    val field: String,
    val arg: String,
    val byRow: String,
    val byTxn: String,
    val byMoment: String,
)
