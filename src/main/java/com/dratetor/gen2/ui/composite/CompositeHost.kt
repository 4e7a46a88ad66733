package com.dratetor.gen2.ui.composite

/**
 * Channel the host app wraps its tree in so a child page can open a composite
 * seeded from a record ([open]) or check that a given Name can be opened
 * ([canOpen], to gate a button). [open] carries the source [CompositeSource];
 * [show] opens another composite by Name without a source record.
 */
class CompositeHost(
    val canOpen: (composite: String) -> Boolean,
    val open: (composite: String, source: CompositeSource) -> Unit,
    /** Open a composite by Name with no source record. */
    val show: (composite: String, id: String) -> Unit,
)
