/*
 * A game exposes score and status text, its board size and offered sizes, and restarts through
 * newGame.
 */
package com.dratetor.gen2.ui.lock

internal interface Game {
    val score: String
    val size: Int
    val sizes: List<Pair<Int, String>>
    val status: String
    fun newGame(size: Int)
}
