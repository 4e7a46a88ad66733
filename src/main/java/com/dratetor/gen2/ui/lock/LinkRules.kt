/*
 * Generates and checks a rotate-the-tiles puzzle on an n × n grid of 4-bit link masks, with cell i
 * at x = i % n, y = i / n. tree grows a random spanning tree outward from the centre hub, and
 * fresh scrambles it with random quarter-turns. analyse applies each cell's turns, walks matched
 * links breadth-first from the hub and decides whether the grid is solved.
 */
package com.dratetor.gen2.ui.lock

import kotlin.random.Random

/*
  Connect the node (logic only)
  Bitmask: bit0=N, bit1=E, bit2=S, bit3=W. The hub may take up to four links, every other cell up to three.
*/

object LinkRules {
    val SIZES = listOf(5 to "5 × 5", 7 to "7 × 7", 9 to "9 × 9")
    /**
     * Offsets (dx, dy) indexed by direction, so direction d matches mask bit d; y grows southward.
     */
    val D = listOf(0 to -1, 1 to 0, 0 to 1, -1 to 0) // N, E, S, W

    fun turn(m: Int, r: Int): Int {
        val q = ((r % 4) + 4) % 4
        // Rotates the mask clockwise by q quarter-turns, e.g. N (1) with r = 1 gives E (2); r = -1
        // normalises to q = 3.
        return (((m shl q) or (m shr (4 - q))) and 0xF)
    }

    fun count(m: Int) = (m and 1) + ((m shr 1) and 1) + ((m shr 2) and 1) + ((m shr 3) and 1)
    /**
     * Index of the centre cell, e.g. n = 5 gives 2 * 5 + 2 = 12.
     */
    fun hubOf(n: Int) = (n shr 1) * n + (n shr 1)
    fun next(n: Int, i: Int, d: Int): Int {
        val x = (i % n) + D[d].first; val y = (i / n) + D[d].second
        return if (x < 0 || y < 0 || x >= n || y >= n) -1 else y * n + x
    }

    fun tree(n: Int, random: Random = Random.Default): List<Int> {
        while (true) {
            val total = n * n
            val hub = hubOf(n)
            val base = IntArray(total)
            val used = BooleanArray(total)
            val frontier = (0..3).map { hub to it }.toMutableList()

            used[hub] = true
            var filled = 1
            while (frontier.isNotEmpty() && filled < total) {
                val pick = random.nextInt(frontier.size)
                val (cellIndex, dir) = frontier[pick]
                // Removes the pick by swapping in the last entry; order is irrelevant since picks
                // are random.
                frontier[pick] = frontier.last(); frontier.removeAt(frontier.lastIndex)
                val neighbor = next(n, cellIndex, dir)
                if (neighbor < 0 || used[neighbor]) continue
                val maxExits = if (cellIndex == hub) 4 else 3
                // A non-hub cell already holds the link to its parent, so the cap leaves it at
                // most two further links.
                if (count(base[cellIndex]) >= maxExits) continue

                base[cellIndex] = base[cellIndex] or (1 shl dir)
                base[neighbor] = base[neighbor] or (1 shl ((dir + 2) % 4))
                used[neighbor] = true; filled++
                for (nextDir in 0..3) frontier.add(neighbor to nextDir)
            }
            // The exit cap can empty the frontier before every cell is joined, and then the whole
            // tree is regrown.
            if (filled == total) return base.toList()
        }
    }

    fun analyse(s: LinkState): LinkAnalysis {
        val n = s.n; val total = n * n; val hub = hubOf(n)
        val masks = s.base.mapIndexed { i, m -> turn(m, s.rot[i]) }
        val reachedNode = BooleanArray(total); val depth = IntArray(total)
        reachedNode[hub] = true
        val queue = ArrayDeque<Int>(); queue.add(hub)
        while (queue.isNotEmpty()) {
            val i = queue.removeFirst()
            for (dir in 0..3) {
                val neighbor = next(n, i, dir)
                if ((masks[i] and (1 shl dir)) != 0 && neighbor >= 0 && !reachedNode[neighbor]) {
                    // A link counts only if the neighbour points back, so depth is the
                    // breadth-first distance from the hub over matched links.
                    if ((masks[neighbor] and (1 shl ((dir + 2) % 4))) != 0) {
                        reachedNode[neighbor] = true; depth[neighbor] = depth[i] + 1; queue.add(neighbor)
                    }
                }
            }
        }

        var danglingConnections = 0
        for (i in 0 until total) for (dir in 0..3) if ((masks[i] and (1 shl dir)) != 0) {
            val neighbor = next(n, i, dir)
            // Counts every half-link that leaves the grid or faces a cell without the matching
            // opposite bit.
            if (neighbor < 0 || (masks[neighbor] and (1 shl ((dir + 2) % 4))) == 0) danglingConnections++
        }
        val connectedNode = reachedNode.count { it }
        return LinkAnalysis(reachedNode.toList(), depth.toList(), connectedNode, connectedNode == total && danglingConnections == 0)
    }

    fun fresh(n: Int, random: Random = Random.Default): LinkState {
        val base = tree(n, random)
        var result: LinkState
        do {
            val rot = base.map { random.nextInt(4) }
            result = LinkState(n, base, rot)
        } while (analyse(result).solved)
        return result
    }

    fun valid(s: LinkState?): Boolean {
        if (s == null) {
            return false
        } else if (s.n !in SIZES.map { it.first }) {
            return false
        } else if (s.base.size != s.n * s.n || s.rot.size != s.n * s.n) {
            return false
        }

        return true
    }
}
