package com.dratetor.gen2.ui.data

/**
 * Change history of a composite screen: the history rows of the entities laid
 * on it, together with the list of those entities.
 */
data class CompositeHistory(
    val rows: List<HistoryRow>,
    val entities: List<String>,
)
