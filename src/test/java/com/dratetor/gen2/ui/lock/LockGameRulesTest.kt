package com.dratetor.gen2.ui.lock

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.random.Random

/** The rules of the three lock-screen games: crossings, closed squares and the computer's move, wired tiles. */
@RunWith(RobolectricTestRunner::class)
class LockGameRulesTest {

    @Test
    fun untangleCountsCrossingPairsButNotLinksMeetingAtANode() {
        // 0-1 and 2-3 form an X; 0-2 and 2-1 only meet at nodes.
        val pts = listOf(listOf(100, 100), listOf(900, 900), listOf(900, 100), listOf(100, 900))
        val (hit, count) = UntangleRules.crossings(pts, listOf(listOf(0, 1), listOf(2, 3), listOf(0, 2), listOf(2, 1)))
        assertEquals(1, count)
        assertEquals(listOf(true, true, false, false), hit)
        // Moving node 3 beside node 2 undoes the crossing.
        val moved = pts.toMutableList().apply { set(3, listOf(800, 100)) }
        assertEquals(0, UntangleRules.crossings(moved, listOf(listOf(0, 1), listOf(2, 3))).second)
    }

    @Test
    fun aFreshUntangleBoardIsConnectedValidAndTangled() {
        for (n in listOf(8, 12)) {
            val s = UntangleRules.fresh(n, Random(n))
            assertTrue(UntangleRules.valid(s))
            assertTrue(UntangleRules.connected(n, s.edges))
            assertTrue(UntangleRules.crossings(s.pts, s.edges).second >= maxOf(2, n / 3))
        }
        assertFalse(UntangleRules.valid(UntangleState(7, emptyList(), emptyList())))
    }

    @Test
    fun dotsClosingASquareScoresAndKeepsTheTurn() {
        val geo = DotsGeometry(3)
        assertEquals(24, geo.edges.size)
        // Box 0 is edges 0 (top), 3 (bottom), 12 and 13 (sides).
        assertEquals(listOf(0, 3, 12, 13), geo.boxes[0])
        var s = DotsRules.fresh(3, null)
        assertEquals(1, s.turn)
        s = DotsRules.play(geo, s, 0, 1).first
        assertEquals(2, s.turn)
        s = DotsRules.play(geo, s, 3, 2).first
        s = DotsRules.play(geo, s, 12, 1).first
        // The computer sees the three-sided box and takes it.
        assertEquals(13, DotsRules.choose(geo, s, Random(1)))
        val (next, took) = DotsRules.play(geo, s, 13, 2)
        assertTrue(took)
        assertEquals(2, next.turn)
        assertEquals(listOf(0, 1), next.score)
        assertEquals(2, next.box[0])
        // A line already owned changes nothing.
        assertEquals(next to false, DotsRules.play(geo, next, 13, 1))
        // The next game is opened by the other player.
        assertEquals(2, DotsRules.fresh(3, DotsRules.fresh(3, null)).turn)
    }

    @Test
    fun dotsEndsWhenEveryLineIsOwned() {
        val geo = DotsGeometry(3)
        var s = DotsRules.fresh(3, null)
        val free = s.owner.indices.toMutableList()
        while (s.turn != 0) {
            val e = if (s.turn == 2) DotsRules.choose(geo, s, Random(7)) else free.first { s.owner[it] == 0 }
            s = DotsRules.play(geo, s, e, s.turn).first
        }
        assertTrue(s.owner.all { it != 0 })
        assertEquals(9, s.score.sum())
        assertTrue(DotsRules.valid(s))
    }

    @Test
    fun dotsAvoidsGivingAwayASquareWhileASafeLineIsLeft() {
        val geo = DotsGeometry(3)
        var s = DotsRules.fresh(3, null)
        // Two sides of box 0 are drawn: a third would hand it over.
        s = DotsRules.play(geo, s, 0, 1).first
        s = DotsRules.play(geo, s, 3, 2).first
        repeat(20) { seed ->
            val e = DotsRules.choose(geo, s, Random(seed))
            assertFalse(e in geo.boxes[0])
        }
    }

    @Test
    fun linkIsSolvedOnlyWhenEveryTileReachesTheHub() {
        val base = LinkRules.tree(5, Random(3))
        val solved = LinkRules.analyse(LinkState(5, base, List(25) { 0 }))
        assertTrue(solved.solved)
        assertEquals(25, solved.linked)
        assertEquals(0, solved.depth[LinkRules.hubOf(5)])
        // A quarter turn of an end tile points its one arm away from the tile it hung on.
        val end = base.indices.first { it != LinkRules.hubOf(5) && LinkRules.count(base[it]) == 1 }
        val turned = LinkRules.analyse(LinkState(5, base, List(25) { if (it == end) 1 else 0 }))
        assertFalse(turned.solved)
        assertFalse(turned.lit[end])
        assertEquals(24, turned.linked)
        // A fresh round never starts solved.
        assertFalse(LinkRules.analyse(LinkRules.fresh(5, Random(3))).solved)
    }

    @Test
    fun countsReadWithTheirNoun() {
        assertEquals("1 move", plural(1, "move", "moves"))
        assertEquals("0 crossings", plural(0, "crossing", "crossings"))
        assertEquals("12 turns", plural(12, "turn", "turns"))
    }
}
