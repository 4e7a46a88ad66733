package com.dratetor.gen2.ui.composite

/** Collection/sub-form mounting point. */
class CollectionSlot(
    val parent: NodeSpec,
    val node: NodeSpec,
    val controller: CompositeFormController,
    val parentId: String,
    val disabled: Boolean,
)
