package com.dratetor.gen2.ui.composite

import androidx.compose.runtime.Composable

/**
 * One composite node's contribution to a layout: its node, controller, bound
 * row, read-only flag and the content that renders its fields.
 */
class SectionSlot(
    val node: NodeSpec,
    val controller: CompositeFormController,
    /** The bound rows instance name its fields render off. */
    val rowId: String,
    /** Read-only: the section's inputs are disabled. */
    val disabled: Boolean,
    /** Renders this section's fields in place. */
    val fields: @Composable () -> Unit,
)
