package com.dratetor.gen2.ui.dashboards.board

/**
 * A pie's data: its slices, whether it is drawn as a donut, and whether it is segmented.
 */
data class PieData(
    val slices: List<Slice>,
    val donut: Boolean,
    val look: Look = Look(),
    val segmented: Boolean = false,
) : PanelData {
    /**
     * Empty when the slices sum to zero or less, which includes having no slices at all.
     */
    override val empty: Boolean get() = slices.sumOf { it.value } <= 0.0

    // One column per slice, with a single row of values.
    override fun table(): Table = Table(
        slices.map { it.name },
        listOf(slices.map { it.value }),
    )
}
