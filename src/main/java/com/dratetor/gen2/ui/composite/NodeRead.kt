/*
 * Immutable value record of three strings, with anchor defaulting to null and path to an empty
 * list.
 */
package com.dratetor.gen2.ui.composite

data class NodeRead(
    val document: String,
    val field: String,
    val arg: String,
    val anchor: String? = null,
    val path: List<String> = emptyList(),
)
