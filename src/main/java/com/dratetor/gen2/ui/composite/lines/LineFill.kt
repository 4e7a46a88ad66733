package com.dratetor.gen2.ui.composite.lines

/**
 * A decoded `fills` descriptor: `on` pairs the source columns with the target
 * grid columns, `field` is the target grid, `document` the referenced source
 * register, `args` the per-arg source decodes, `set` the set_field copies.
 */
data class LineFill(
    val on: List<String>,
    val field: String,
    val document: String,
    val args: List<FillArg>,
    val set: List<FillSet>,
    /** Header references of the body arg (args[0]); empty when there are none. */
    val onHeader: List<String> = emptyList(),
    /** The confirm question of the args[0] filter — null leaves the pick
     *  automatic. */
    val confirm: String? = null,
)
