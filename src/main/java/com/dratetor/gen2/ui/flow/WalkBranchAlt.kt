package com.dratetor.gen2.ui.flow

/**
 * Walks the stations of a branch, starting from [end] — the same walk as [WalkBranch].
 *
 * @param branch The stations of the branch.
 * @param end The starting parents of the walk.
 * @param offered Whether a screen is currently offered.
 * @param reads The station reads the walk resolves through.
 * @param reader The reader passed on to the walk.
 * @return The parents resolved by the walk.
 */
internal class WalkBranchAlt(
    private val branch: List<FlowStation>,
    private val end: Parents,
    private val offered: (String) -> Boolean,
    private val reads: MutableMap<String, StationRead>,
    private val reader: FlowReader,
) {
    /**
     * Walks branch whole from end without dropping any leading stations; an empty branch hands
     * walkForward an empty list.
     */
    suspend operator fun invoke(): Parents =
        walkForward(offered, reads, reader, branch, end)
}
