package com.dratetor.gen2.ui.flow

/**
 * Walks the stations of a child branch, starting from [end].
 *
 * @param branch The stations of the child branch.
 * @param end The starting parents of the walk.
 * @param offered Whether a screen is currently offered.
 * @param reads The station reads the walk resolves through.
 * @param reader The reader passed on to the walk.
 * @return The parents resolved by the walk.
 */
internal class WalkBranch(
    private val branch: List<FlowStation>,
    private val end: Parents,
    private val offered: (String) -> Boolean,
    private val reads: MutableMap<String, StationRead>,
    private val reader: FlowReader,
) {
    /**
     * Every station of branch is walked, none skipped; the start comes from end as given, not
     * looked up in reads.
     */
    suspend operator fun invoke(): Parents =
        walkForward(offered, reads, reader, branch, end)
}
