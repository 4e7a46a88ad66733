package com.dratetor.gen2.ui.scout

/**
 * A filter on [path]; [values] defaults to empty, [within] to null.
 */
data class Condition(
    val path: String, val op: Operator,
    val values: List<String> = emptyList(), val within: Within? = null,
    // Optional display labels: the shown name for each value
    // kept alongside the stored value.
    val labels: List<String>? = null,
)
