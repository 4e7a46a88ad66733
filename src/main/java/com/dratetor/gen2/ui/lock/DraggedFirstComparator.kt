package com.dratetor.gen2.ui.lock

import androidx.compose.runtime.MutableIntState

/**
 * Orders endpoint indices so the one being dragged sorts last and the
 * rest keep their relative order.
 */
internal class DraggedFirstComparator(
    private val dragged: MutableIntState,
) : Comparator<Number> {
    /**
     * false sorts before true, so only the dragged index compares greater. With a stable sort, the
     * others keep their order.
     */
    override fun compare(a: Number, b: Number): Int =
        compareValues(
            (a.toInt() == dragged.intValue),
            (b.toInt() == dragged.intValue),
        )
}
