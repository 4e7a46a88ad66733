package com.dratetor.gen2.ui.scout

/**
 * What Scout is taught about an app: its tables, their fields, and their checkpoints.
 */
data class ScoutSpec(
    val name: String,

    /** How the app names itself to an operator. */
    val label: String,

    /** The tables Scout offers to start from, in order. */
    val tables: List<ScoutTable>,

    /** Further fields a table may offer as columns, conditions, or sort keys. */
    val more: List<String>,

    /** Every node a table or a [more] entry may name, by key. */
    val nodes: Map<String, ScoutNode>,

    /** The exports Scout offers. */
    val documents: ScoutDocuments,
)
