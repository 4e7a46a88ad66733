package com.dratetor.gen2.ui.scout

/** What Scout takes from its host: the checkpoints and composites, the viewer, an optional
 *  [zone], and the callbacks. [openRow] hands a matched row to the host. */
data class ScoutHost(
    val checkpoints: List<String>,
    val composites: List<String>,
    val expertMode: Boolean,
    val viewer: String,
    val zone: String?,
    val openRow: (String, String) -> Unit,
    /** Whether the host can open the given row. */
    val canOpenRow: (String) -> Boolean,
    val onKept: (String) -> Unit,
    val onDeleted: () -> Unit,
)
