package com.dratetor.gen2.ui.sphere

/** What a ref/link targets: a layer and a key within it. */
data class NodeRef(
    val layerId: String,
    val key: String,
)
