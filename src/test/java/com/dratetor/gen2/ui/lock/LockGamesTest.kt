package com.dratetor.gen2.ui.lock

import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import com.dratetor.gen2.ui.platform.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The lock games as their boards drive them: hits on the board, moves, wins and the records kept per person. */
@RunWith(RobolectricTestRunner::class)
class LockGamesTest {

    @Before
    fun host() {
        AndroidHost.attach(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
    }

    @Test
    fun aTapNearALineBetweenTwoDotsHitsThatLineOnly() {
        val geo = DotsGeometry(3)
        // Edge 0 runs from (50, 50) to (200, 50) in board units.
        assertEquals(0, geo.edgeAt(Offset(125f, 50f), 1f))
        assertEquals(0, geo.edgeAt(Offset(250f, 130f), 2f))
        // The first vertical edge, 12, runs down from the same dot.
        assertEquals(12, geo.edgeAt(Offset(50f, 125f), 1f))
        // The dot itself and the empty middle of a square hit nothing.
        assertEquals(-1, geo.edgeAt(Offset(50f, 50f), 1f))
        assertEquals(-1, geo.edgeAt(Offset(125f, 125f), 1f))
    }

    @Test
    fun theNodeNearestATouchIsPickedWithinReach() {
        val game = UntangleGame(gameStore("nearest"))
        game.state = UntangleState(8, listOf(listOf(100, 100), listOf(500, 500)), listOf(listOf(0, 1)))
        assertEquals(0, untangleNearest(game, Offset(110f, 100f), 1f, 64f))
        // Half a pixel per unit: (250, 250) on screen is (500, 500) on the board.
        assertEquals(1, untangleNearest(game, Offset(250f, 250f), 0.5f, 64f))
        assertEquals(-1, untangleNearest(game, Offset(300f, 300f), 1f, 64f))
    }

    @Test
    fun untanglingCountsRealMovesAndKeepsTheBest() {
        val store = gameStore("untangle-${System.nanoTime()}")
        val game = UntangleGame(store)
        // An X of two links (and four loose nodes): moving node 3 beside node 2 undoes it.
        val loose = List(4) { listOf(200 + it * 150, 700) }
        game.state = UntangleState(8, listOf(listOf(100, 100), listOf(900, 900), listOf(900, 100), listOf(100, 900)) + loose, listOf(listOf(0, 1), listOf(2, 3)))
        assertEquals("1 crossing left.", game.status)
        game.letGo(false)
        assertEquals(0, game.state.moves)
        game.move(3, 800, 100)
        game.letGo(true)
        assertTrue(game.state.done)
        assertEquals("1 move", game.score)
        assertEquals("Untangled in 1 move. Your best here: 1.", game.status)
        // The finished board is saved: a new controller on the same store picks it up.
        assertEquals(game.state, UntangleGame(store).state)
    }

    @Test
    fun linkTurnsCountUntilSolvedAndThenStop() {
        val store = gameStore("link-${System.nanoTime()}")
        val game = LinkGame(store)
        val base = LinkRules.tree(5, kotlin.random.Random(5))
        val end = base.indices.first { it != LinkRules.hubOf(5) && LinkRules.count(base[it]) == 1 }
        // One end tile a quarter turn off: three more quarter turns solve it.
        game.state = LinkState(5, base, List(25) { if (it == end) 1 else 0 })
        assertFalse(game.state.done)
        repeat(3) { assertTrue(game.rotate(end, 1)) }
        assertTrue(game.state.done)
        assertEquals("3 turns", game.score)
        assertEquals("Every node is linked, in 3 turns. Your best here: 3.", game.status)
        assertFalse(game.rotate(end, 1))
        assertEquals(3, game.state.moves)
    }

    @Test
    fun dotsRecordsTheEndOfEachGameOnce() {
        val store = gameStore("dots-${System.nanoTime()}")
        val game = DotsGame(store)
        game.newGame(3)
        while (game.state.turn != 0) {
            val e = game.state.owner.indices.first { game.state.owner[it] == 0 }
            game.play(e, game.state.turn)
        }
        val (me, cpu) = game.state.score
        assertEquals(9, me + cpu)
        assertTrue(game.status.contains("Won ") && game.status.contains("lost "))
        // The record survives a new controller; replaying a taken line changes nothing.
        val again = DotsGame(store)
        assertEquals(game.status, again.status)
        again.play(0, 1)
        assertEquals(game.state, again.state)
    }
}
