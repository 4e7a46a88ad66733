package com.dratetor.gen2.ui.composite

/**
 * Load and save targets are held separately, so edits may be written elsewhere.
 */
data class CompositeDocuments(
    /** Collection to read the record being edited from. */
    val get: String,
    /** Field getting the record. */
    val getField: String,
    /** Collection to write changes back to — may differ from [get]. */
    val upsert: String,
    /** Target field for the save upsert. */
    val upsertField: String,
)
