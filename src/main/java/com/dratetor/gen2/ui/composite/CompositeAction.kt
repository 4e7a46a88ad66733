package com.dratetor.gen2.ui.composite

/**
 * Generated button spec; as a data class, equal label and opens mean equal actions.
 */
data class CompositeAction(
    /** Button label. */
    val label: String,
    /** Name of what the generated button opens when clicked. */
    val opens: String,
)
