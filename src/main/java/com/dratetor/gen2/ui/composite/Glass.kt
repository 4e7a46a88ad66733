package com.dratetor.gen2.ui.composite

/**
 * A blanked glass over the node at [path], with its "Pick one" chip;
 * [onOpen] is called when it is opened.
 */
internal class Glass(
    val path: String,
    val node: NodeSpec,
    val disabled: Boolean,
    val onOpen: () -> Unit,
)
