package com.dratetor.gen2.ui.lock

import kotlin.random.Random

object DotsRules {
    const val M = 50
    const val GAP = 150
    // Grid sizes on offer, by squares per side.
    val SIZES: List<Pair<Int, String>> = listOf(3 to "3 \u00d7 3 squares", 4 to "4 \u00d7 4 squares", 5 to "5 \u00d7 5 squares")

    fun sides(geo: DotsGeometry, k: Int, owner: List<Int>): Int = geo.boxes[k].count { owner[it] != 0 }

    // A fresh game on a b*b grid. `previous` alternates who opens.
    fun fresh(b: Int, previous: DotsState?): DotsState {
        // Flips the previous opener; with no previous game, player 1 opens.
        val first = if (previous?.first == 1) 2 else 1
        val geo = DotsGeometry(b)
        return DotsState(b, MutableList(geo.edges.size) { 0 }, MutableList(geo.boxes.size) { 0 }, first, first, listOf(0, 0), -1)
    }

    // Place `e` for `who`. Returns (newState, tookABox). Taking a box earns a free extra turn.
    fun play(geo: DotsGeometry, s: DotsState, e: Int, who: Int): Pair<DotsState, Boolean> {
        // A line already owned leaves the state unchanged and takes nothing.
        if (s.owner[e] != 0) return s to false
        val owner = s.owner.toMutableList().also { it[e] = who }
        val box = s.box.toMutableList()
        val score = s.score.toMutableList()
        var took = 0
        for (k in geo.edges[e].boxes) {
            if (sides(geo, k, owner) == 4) {
                box[k] = who
                score[who - 1]++
                took++
            }
        }
        // A completed box keeps the current turn; otherwise 3 - who swaps 1 and 2.
        val nextTurn = if (took > 0) s.turn else 3 - who
        // Turn 0 marks the game over once every line is owned.
        val final = if (owner.all { it != 0 }) 0 else nextTurn
        // Only player 2's move is recorded as the last line; otherwise -1.
        return DotsState(s.b, owner, box, final, s.first, score, if (who == 2) e else -1) to (took > 0)
    }

    // The mind. Tiers:
    //   1) Take a box if any free line completes one.
    //   2) Otherwise play a safe line: one that leaves every adjacent box with at most two sides.
    //   3) If all are dangerous, play the one that gives away the fewest boxes via the full chain.
    fun choose(geo: DotsGeometry, s: DotsState, random: Random = Random): Int {
        val free = s.owner.indices.filter { s.owner[it] == 0 }
        val takes = free.filter { e -> geo.edges[e].boxes.any { sides(geo, it, s.owner) == 3 } }
        if (takes.isNotEmpty()) return takes.random(random)
        // Under two sides now means at most two after this line is placed.
        val safe = free.filter { e -> geo.edges[e].boxes.all { sides(geo, it, s.owner) < 2 } }
        if (safe.isNotEmpty()) return safe.random(random)

        var best = Int.MAX_VALUE
        var cand = mutableListOf<Int>()
        for (e in free) {
            val give = giveaway(geo, s.owner, e)
            if (give < best) { best = give; cand = mutableListOf(e) } else if (give == best) cand.add(e)
        }
        return cand.random(random)
    }

    // Assuming the phone plays `e`, how many boxes does it eventually give the player?
    fun giveaway(geo: DotsGeometry, current: List<Int>, e: Int): Int {
        // Only a nonzero owner matters to the side count, so 1 stands in for either player.
        val owner = current.toMutableList().also { it[e] = 1 }
        var taken = 0
        while (true) {
            // Keeps completing any three-sided box until none is left; each fill may also complete
            // a neighbour box.
            val k = geo.boxes.indices.firstOrNull { sides(geo, it, owner) == 3 } ?: return taken
            val gap = geo.boxes[k].first { owner[it] == 0 }
            owner[gap] = 1
            taken += geo.edges[gap].boxes.count { sides(geo, it, owner) == 4 }
        }
    }

    fun valid(s: DotsState?): Boolean =
        s != null && s.b in SIZES.map { it.first } &&
            s.owner.size == DotsGeometry(s.b).edges.size &&
            s.box.size == s.b * s.b && s.score.size == 2
}
