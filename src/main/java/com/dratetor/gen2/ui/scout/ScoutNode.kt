package com.dratetor.gen2.ui.scout

/** One entity's view: its [columns], the [listColumns], its [links], and whether it is
 *  [scoped]. */
data class ScoutNode(
    val entity: String,
    val label: String,
    val plural: String,
    val read: String,
    val scoped: Boolean,
    val columns: List<ScoutColumn>,
    val listColumns: List<String>,
    val links: List<ScoutLink>,
)
