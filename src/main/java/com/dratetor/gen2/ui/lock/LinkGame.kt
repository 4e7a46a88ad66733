package com.dratetor.gen2.ui.lock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** LINK — rotate the tiles until every one reaches the hub. */
internal class LinkGame(private val store: GameStore) : Game {

    /** The saved round if it is still valid; else a fresh one of size 5, saved at once. */
    var state: LinkState by mutableStateOf(
        store.get("link", LinkState.serializer())?.takeIf { LinkRules.valid(it) }
            ?: LinkRules.fresh(5).also { store.set("link", LinkState.serializer(), it) }
    )

    /**
     * Best move counts keyed by board size as text, e.g. "5".
     */
    private val best: MutableMap<String, Int> =
        (store.get("link.best", BEST) ?: emptyMap()).toMutableMap()

    /** Board sizes offered. */
    override val sizes: List<Pair<Int, String>> = LinkRules.SIZES

    /** The recomputed connectivity (derived). */
    val analysis: LinkAnalysis get() = LinkRules.analyse(state)

    override val size: Int
        get() = state.n

    override val score: String
        get() = plural(state.moves, "turn", "turns")

    override val status: String
        get() = if (state.done)
            "Every node is linked, in " + plural(state.moves, "turn", "turns") +
                ". Your best here: " + best[state.n.toString()] + "."
        else
            "${analysis.linked} of " +
                "${state.n * state.n} tiles reach the hub."

    /** Start a fresh grid at [size]. */
    override fun newGame(size: Int) {
        state = LinkRules.fresh(size)
        store.set("link", LinkState.serializer(), state)
    }

    /** Turns tile [i] by [dir] quarter turns; false once the round is done. */
    fun rotate(i: Int, dir: Int): Boolean {
        if (state.done) return false
        val rot = state.rot.toMutableList()
        // Adding 4 keeps the result in 0..3 for dir down to -4; rot 0 with dir -1 gives 3.
        rot[i] = (rot[i] + dir + 4) % 4
        var next = state.copy(rot = rot, moves = state.moves + 1)
        // Checked on the copy, so done and best are set before state changes.
        if (LinkRules.analyse(next).solved) {
            next = next.copy(done = true)
            val key = next.n.toString()
            // A missing or zero best counts as unset, so the first solve always records;
            // afterwards only fewer moves replace it.
            if ((best[key] ?: 0) == 0 || next.moves < best.getValue(key)) best[key] = next.moves
            store.set("link.best", BEST, best)
        }
        state = next
        // Every turn is saved, so a reopened round resumes where it stopped.
        store.set("link", LinkState.serializer(), state)
        return true
    }
}
