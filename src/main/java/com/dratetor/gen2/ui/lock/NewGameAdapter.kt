package com.dratetor.gen2.ui.lock

// Exposes [Game.newGame] as an `(Int) -> Unit` callback.
internal class NewGameAdapter(private val game: Game) : (Int) -> Unit {
    /**
     * The single Int argument is passed on as the board size.
     */
    override fun invoke(size: Int) = game.newGame(size)
}
