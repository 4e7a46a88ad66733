package com.dratetor.gen2.ui.sphere

/** Per-layer inputs and loaded children of one layer in the sphere stack. */
data class LayerState(
    val id: String,
    val kind: NodeKind,
    val entity: String,
    val hub: ViewNode,
    val pid: String? = null,
    val linked: LinkedRows? = null,
    val parent: NodeRef? = null,
    val query: TableQuery = TableQuery(),
    val order: Order = Order.LINKS,
    val hidden: List<String> = emptyList(),
    val showMore: Boolean = false,
    val loading: Boolean = true,
    val error: String? = null,
    /** Loaded child nodes of this layer. */
    val items: List<ViewNode> = emptyList(),
    /** Total child count of this layer. */
    val total: Int = 0,
)
