/*
 * Immutable snapshot of one node's details: loading flag, string-pair rows and an optional error.
 */
package com.dratetor.gen2.ui.sphere

data class DetailsState(
    val ref: NodeRef,
    val node: ViewNode,
    val loading: Boolean,
    val rows: List<Pair<String, String>>,
    val error: String?,
)
