package com.dratetor.gen2.ui.flow

/**
 * Walks all stations of a spur, starting from the parents at the spur's [FlowSpur.from].
 *
 * @param spur The spur to walk in entry order.
 * @param reads The station reads the walk resolves through.
 * @param offered Whether a screen is currently offered.
 * @param reader The reader passed on to the walk.
 * @return The parents resolved by the walk.
 */
internal class WalkSpur(
    private val spur: FlowSpur,
    private val reads: MutableMap<String, StationRead>,
    private val offered: (String) -> Boolean,
    private val reader: FlowReader,
) {
    /**
     * Starting parents are looked up in reads at spur.from, and the same map is passed on to
     * resolve every station of spur.
     */
    suspend operator fun invoke(): Parents =
        walkForward(offered, reads, reader, spur.stations, reads.walkParentsAt(spur.from))
}
