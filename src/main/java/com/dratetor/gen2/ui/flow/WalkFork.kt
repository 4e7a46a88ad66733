package com.dratetor.gen2.ui.flow

/**
 * Walks a branch: on the parent's own branch only the stations after [at] are walked, starting
 * from [own]; on any other branch all stations are walked, starting from [forkParents].
 *
 * @param b The id of the branch being walked.
 * @param at The parent's position.
 * @param branch The stations of branch [b].
 * @param own The parent's derived parents, the starting parents on the parent's own branch.
 * @param forkParents The starting parents on any other branch.
 * @param offered Whether a screen is currently offered.
 * @param reads The station reads the walk resolves through.
 * @param reader The reader passed on to the walk.
 * @return The parents resolved by the walk.
 */
internal class WalkFork(
    private val b: Int,
    private val at: FlowPosition,
    private val branch: List<FlowStation>,
    private val own: Parents.Rows,
    private val forkParents: Parents,
    private val offered: (String) -> Boolean,
    private val reads: MutableMap<String, StationRead>,
    private val reader: FlowReader,
) {
    /**
     * Only the branch id is compared; at.index matters only on the parent's own branch.
     */
    suspend operator fun invoke(): Parents =
        if (b == at.branch) {
            // Skips the parent's station and those before it: at.index 0 walks from the second
            // station.
            walkForward(offered, reads, reader, branch.drop(at.index + 1), own)
        } else {
            // Other branches start from forkParents instead.
            walkForward(offered, reads, reader, branch, forkParents)
        }
}
