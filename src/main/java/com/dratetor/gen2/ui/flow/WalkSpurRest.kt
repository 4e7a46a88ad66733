package com.dratetor.gen2.ui.flow

/**
 * Walks the stations of [spur] that come after [at], starting from [own].
 *
 * @param spur The spur the parent is on.
 * @param at The parent's position on [spur].
 * @param own The parent's own derived parents, used as the walk's starting parents.
 * @param offered Whether a screen is currently offered.
 * @param reads The station reads the walk resolves through.
 * @param reader The reader passed on to the walk.
 * @return The parents resolved by the walk.
 */
internal class WalkSpurRest(
    private val spur: FlowSpur,
    private val at: FlowPosition,
    private val own: Parents.Rows,
    private val offered: (String) -> Boolean,
    private val reads: MutableMap<String, StationRead>,
    private val reader: FlowReader,
) {
    /**
     * Dropping at.index + 1 stations skips the parent's own station and all before it: index 2 on
     * five stations walks stations 3 and 4 only.
     */
    suspend operator fun invoke(): Parents =
        walkForward(offered, reads, reader, spur.stations.drop(at.index + 1), own)
}
