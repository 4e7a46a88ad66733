/*
 * Holds a named, labelled spec with a root, an optional root lookup, two table lists and node
 * types keyed by string.
 */
package com.dratetor.gen2.ui.sphere

data class SphereSpec(
    val name: String,
    val label: String,
    val root: String,
    val rootLookup: String?,
    val tables: List<SphereTable>,
    val more: List<SphereTable>,
    val nodes: Map<String, SphereNodeType>)
