package com.dratetor.gen2.ui.lock

// Exposes [Game.newGame] as an `(Int) -> Unit` callback.
internal class NewGameAdapter(private val game: Game) : (Int) -> Unit {
    /**
     * The single Int argument is passed on as the wire count.
     */
    override fun invoke(wires: Int) = game.newGame(wires)
}
