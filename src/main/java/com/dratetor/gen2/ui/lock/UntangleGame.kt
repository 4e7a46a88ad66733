/*
 * Holds an Untangle board as Compose state, restoring it from the game store when
 * UntangleRules.valid accepts it and otherwise saving a fresh size-8 board. Drags call move to
 * reposition a point without saving, then letGo counts the move, marks the board done once no
 * crossings remain, keeps the lowest move count per size and persists the board.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Untangle: the board and the best move count per size persist in the game store. */
internal class UntangleGame(
    private val store: GameStore,
) : Game {
    var state by mutableStateOf(
        store.get(STATE_KEY, UntangleState.serializer())
            ?.takeIf { UntangleRules.valid(it) }
            ?: UntangleRules.fresh(8).also { store.set(STATE_KEY, UntangleState.serializer(), it) }
    )
    private val best: MutableMap<String, Int> = (store.get(BEST_KEY, BEST) ?: emptyMap()).toMutableMap()

    override val score: String get() = plural(state.moves, "move", "moves")
    override val status: String
        get() = if (state.done) {
            "Untangled in ${plural(state.moves, "move", "moves")}. " +
                "Your best here: ${best[state.n.toString()]}."
        } else {
            "${plural(crossings.second, "crossing", "crossings")} left."
        }
    override val size: Int get() = state.n
    override val sizes: List<Pair<Int, String>> = UntangleRules.SIZES

    /**
     * The second value is the crossing count read by status and letGo.
     */
    val crossings: Pair<List<Boolean>, Int> get() = UntangleRules.crossings(state.pts, state.edges)

    override fun newGame(size: Int) {
        state = UntangleRules.fresh(size)
        store.set(STATE_KEY, UntangleState.serializer(), state)
    }

    fun move(i: Int, x: Int, y: Int) {
        // Only the in-memory state changes here; the store is written in letGo.
        val pts = state.pts.toMutableList().apply { set(i, listOf(x, y)) }
        state = state.copy(pts = pts)
    }

    /** End of a drag: count a real move, then check the puzzle. */
    fun letGo(moved: Boolean) {
        var s = if (moved) state.copy(moves = state.moves + 1) else state
        // crossings reads state, whose points match s, so the check sees the board as just
        // dropped.
        if (!s.done && crossings.second == 0) {
            s = s.copy(done = true)
            val key = s.n.toString()
            // A missing or zero best counts as unset. With a best of 12, finishing in 9 stores 9.
            if ((best[key] ?: 0) == 0 || s.moves < best.getValue(key)) best[key] = s.moves
            store.set(BEST_KEY, BEST, best)
        }
        state = s
        store.set(STATE_KEY, UntangleState.serializer(), state)
    }

    private companion object {
        const val STATE_KEY = "untangle"
        const val BEST_KEY = "untangle.best"
    }
}
