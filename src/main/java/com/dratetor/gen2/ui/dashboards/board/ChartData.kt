package com.dratetor.gen2.ui.dashboards.board

import androidx.compose.runtime.Stable

/**
 * What a chart shows: one row per x value. [keys] are the domain values
 * themselves, [labels] how an axis draws them, [series] the traces.
 */
@Stable
data class ChartData(
    val xName: String,
    val keys: List<Any>,
    val labels: List<String>,
    val series: List<Series>,
    val stacked: Boolean = false,
    val look: Look = Look(),
    val legend: Boolean = series.size > 1,
    val times: List<Long>? = null,
) : PanelData {
    override val empty: Boolean get() = keys.isEmpty()

    /**
     * The header is xName then the series names; every series needs one value per key, or row
     * indexing fails.
     */
    override fun table(): Table = Table(
        listOf(xName) + series.map { it.name },
        keys.indices.map { row -> listOf(keys[row]) + series.map { it.values[row] } },
    )

    /** The rows whose moment lies within [from]..[to]; the whole when untimed. */
    fun within(from: Long, to: Long): ChartData {
        val at = times ?: return this
        // Both ends are included: times 10, 20, 30 with 15..30 keep rows 1 and 2.
        val keep = at.indices.filter { at[it] in from..to }
        return copy(
            keys = keep.map { keys[it] },
            labels = keep.map { labels[it] },
            series = series.map { s -> s.copy(values = keep.map { s.values[it] }) },
            times = keep.map { at[it] },
        )
    }
}
