package com.dratetor.gen2.ui.keys

/** A paged list inside the layer: the actions it should expose to next/previous. */
class Pager(
    val first: () -> Unit,
    val previous: () -> Unit,
    val next: () -> Unit,
    val last: () -> Unit,
)
