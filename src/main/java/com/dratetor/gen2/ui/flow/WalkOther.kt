package com.dratetor.gen2.ui.flow

/**
 * Walks all stations of another spur, starting from the parents at the spur's [FlowSpur.from].
 *
 * @param other The other spur to walk in entry order.
 * @param reads The station reads the walk resolves through.
 * @param offered Whether a screen is currently offered.
 * @param reader The reader passed on to the walk.
 * @return The parents resolved by the walk.
 */
internal class WalkOther(
    private val other: FlowSpur,
    private val reads: MutableMap<String, StationRead>,
    private val offered: (String) -> Boolean,
    private val reader: FlowReader,
) {
    /**
     * The starting parents are looked up in reads at other.from before the walk begins, so both
     * come from the same map.
     */
    suspend operator fun invoke(): Parents =
        walkForward(offered, reads, reader, other.stations, reads.walkParentsAt(other.from))
}
