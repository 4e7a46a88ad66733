package com.dratetor.gen2.ui.scout

/** A table Scout may start from, and the fields from it and from its checkpoint. */
data class ScoutTable(
    val entity: String,

    /** Fields the table's own screens show, as Paths into it. */
    val screens: List<String>,

    /** The checkpoint joined in behind a row; null when there is none. */
    val checkpoint: String? = null,
)
