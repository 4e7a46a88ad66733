/*
 * Runs a Dots and Boxes match against the computer, holding the board, its geometry and a win/loss
 * tally in Compose state. The board and the tally are written to the store after each change.
 * Moves go through play, which hands the rule logic to DotsRules; score and status turn the
 * resulting state into text.
 */
package com.dratetor.gen2.ui.lock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Controller for Dots and Boxes. */
internal class DotsGame(private val store: GameStore) : Game {

    override val sizes = DotsRules.SIZES

    /**
     * Tally of finished games, read once at construction; with no stored entry it starts from the
     * default record.
     */
    private var record: DotsRecord = store.get("dots.record", DotsRecord.serializer()) ?: DotsRecord()

    /**
     * A saved board is reused only if DotsRules.valid accepts it; otherwise a fresh size-3 board
     * is created and saved at once.
     */
    private fun initialState(): DotsState {
        val saved = store.get("dots", DotsState.serializer())
        if (saved != null && DotsRules.valid(saved)) return saved
        return DotsRules.fresh(3, null).also { store.set("dots", DotsState.serializer(), it) }
    }

    var state by mutableStateOf(initialState())

    /**
     * Must match state.b; newGame keeps it in step by rebuilding it alongside the board.
     */
    var geometry by mutableStateOf(DotsGeometry(state.b))

    override val size: Int get() = state.b

    /** True when the last move completed a square and therefore moves again. */
    var again by mutableStateOf(false)

    override fun newGame(size: Int) {
        geometry = DotsGeometry(size)
        state = DotsRules.fresh(size, state)
        again = false
        store.set("dots", DotsState.serializer(), state)
    }

    fun play(e: Int, who: Int) {
        // Choosing an edge that is already owned does nothing, leaving state and again untouched.
        if (state.owner[e] != 0) return
        val (next, closed) = DotsRules.play(geometry, state, e, who)
        again = closed
        // A turn of 0 marks a finished game, so the tally changes once, on the move that ends it;
        // for example, a final 5 to 4 counts as a win.
        if (next.turn == 0) {
            val (me, cpu) = next.score
            record = when { me > cpu -> record.copy(won = record.won + 1); cpu > me -> record.copy(lost = record.lost + 1); else -> record.copy(drawn = record.drawn + 1) }
            store.set("dots.record", DotsRecord.serializer(), record)
        }
        state = next
        store.set("dots", DotsState.serializer(), state)
    }

    override val score: String get() { val (me, cpu) = state.score; return "You $me · $cpu Computer" }

    override val status: String get() {
        val (me, cpu) = state.score
        return when (state.turn) {
            0 -> {
                val tally = "Won ${record.won}, lost ${record.lost}" + if (record.drawn > 0) ", drawn ${record.drawn}." else "."
                when { me > cpu -> "You win, $me to $cpu! $tally"
                    cpu > me -> "The computer wins, $cpu to $me. $tally"
                    else -> "A draw, $me all. $tally" }
            }
            // Turn 1 is the player's, and any other non-zero turn is the computer's.
            1 -> if (again) "Square! Go again." else "Your move."
            else -> if (again) "The computer closed a square and goes again…" else "The computer is thinking…"
        }
    }
}
