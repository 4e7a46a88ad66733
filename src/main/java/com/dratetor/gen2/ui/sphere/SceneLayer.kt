package com.dratetor.gen2.ui.sphere

/**
 * One layer of the rendered stack: its hub and nodes; `parent` is what the layer returns to; `expected` is the child count expected while loading.
 */
data class SceneLayer(
    val id: String,
    val hub: ViewNode,
    val nodes: List<ViewNode>,
    val parent: NodeRef?,
    val loading: Boolean,
    val expected: Int?,
)
