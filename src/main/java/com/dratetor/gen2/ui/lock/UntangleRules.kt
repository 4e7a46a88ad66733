package com.dratetor.gen2.ui.lock

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Pure puzzle math for the untangle lock: geometry, graph checks and puzzle generation.
 */
object UntangleRules {
    const val V = 1000                // virtual board size
    const val EDGE = 40

    /** Selectable puzzle sizes with their labels. */
    val SIZES: List<Pair<Int, String>> = listOf(8 to "8 nodes", 12 to "12 nodes",
        16 to "16 nodes", 24 to "24 nodes")

    // --- Geometry ---
    private fun side(a: List<Double>, b: List<Double>, c: List<Double>): Double =
        (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0])

    /** Strict crossing test; shared-endpoint pairs are never reported as crossings. */
    fun cross(p: List<Double>, q: List<Double>, r: List<Double>, t: List<Double>): Boolean =
        side(r, t, p) * side(r, t, q) < 0 && side(p, q, r) * side(p, q, t) < 0

    private fun shares(e1: List<Int>, e2: List<Int>): Boolean =
        e1[0] == e2[0] || e1[0] == e2[1] || e1[1] == e2[0] || e1[1] == e2[1]

    private fun List<Int>.toDoubles(): List<Double> = map { it.toDouble() }

    /** Counts crossing edge pairs; [hit] marks edges that take part in one. */
    fun crossings(pts: List<List<Int>>, edges: List<List<Int>>): Pair<List<Boolean>, Int> {
        val hit = BooleanArray(edges.size)
        var n = 0
        for (i in edges.indices) for (j in i + 1 until edges.size) {
            // Edges that meet at a node are skipped, because touching at an endpoint is not a
            // crossing.
            if (shares(edges[i], edges[j])) continue
            val a = pts[edges[i][0]]; val b = pts[edges[i][1]]
            val c = pts[edges[j][0]]; val d = pts[edges[j][1]]
            if (cross(a.toDoubles(), b.toDoubles(), c.toDoubles(), d.toDoubles())) {
                hit[i] = true; hit[j] = true; n++
            }
        }
        // n counts crossing pairs, so one edge can add several times while being marked once.
        return hit.toList() to n
    }

    private fun distToSegment(p: List<Double>, a: List<Double>, b: List<Double>): Double {
        val dx = b[0] - a[0]; val dy = b[1] - a[1]
        var t = ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / (dx * dx + dy * dy)
        // Clamping the projection to 0..1 measures distance to the nearest endpoint when the foot
        // falls outside the segment.
        t = t.coerceIn(0.0, 1.0)
        return hypot(p[0] - a[0] - t * dx, p[1] - a[1] - t * dy)
    }

    // --- Graph validation ---
    fun connected(n: Int, edges: List<List<Int>>): Boolean {
        // The search starts from node 0; the graph is connected only if every one of the n nodes
        // is reached.
        val seen = mutableSetOf(0); val stack = mutableListOf(0)
        while (stack.isNotEmpty()) {
            val i = stack.removeAt(stack.lastIndex)
            for ((a, b) in edges) {
                val j = when { a == i -> b; b == i -> a; else -> -1 }
                if (j >= 0 && seen.add(j)) stack.add(j)
            }
        }
        return seen.size == n
    }

    // --- Generator ---
    /**
     * Builds a random untangling puzzle: scatters [n] nodes at random with a minimum gap,
     * wires them into a planar graph (capped degree, shortest edges first, no crossings,
     * no edge grazing a node), checks it is connected, then seats the nodes on a circle
     * in shuffled order. Retries until that layout has enough crossings.
     */
    fun fresh(n: Int, random: Random = Random.Default): UntangleState {
        var attempt = 0
        while (true) {
            attempt++
            // scatter points, enforcing a minimum separation so no two are on top of
            // each other.
            val pts = mutableListOf<MutableList<Double>>()
            // The minimum gap shrinks as n grows so that every node still fits on the board; for n
            // = 16 it is 640 / 4 = 160 units.
            val minD = 640.0 / sqrt(n.toDouble())
            var guard = 0
            // The guard caps placement at 5000 tries, and if the scatter falls short the whole
            // attempt restarts.
            while (pts.size < n && guard < 5000) {
                guard++
                val c = mutableListOf(
                    (90 + random.nextDouble() * 820),
                    (90 + random.nextDouble() * 820),
                )
                if (pts.all { p -> hypot(c[0] - p[0], c[1] - p[1]) > minD }) pts.add(c)
            }
            if (pts.size < n) continue

            // connect each point to its nearest neighbours, shortest first, keeping the
            // graph planar (no crossing edges, none grazing a node).
            val pairs = mutableListOf<Triple<Int, Int, Double>>()
            for (i in 0 until n) for (j in i + 1 until n) {
                pairs.add(Triple(i, j, hypot(pts[i][0] - pts[j][0], pts[i][1] - pts[j][1])))
            }
            pairs.sortBy { it.third }
            val edges = mutableListOf<List<Int>>()
            val deg = IntArray(n)
            // Degree is capped at 3 for the smallest puzzle and at 4 for larger ones.
            val cap = if (n <= 8) 3 else 4
            for ((i, j, _) in pairs) {
                if (deg[i] >= cap || deg[j] >= cap) continue
                val candidate = listOf(i, j)
                if (edges.any { e ->
                    !shares(e, candidate) && cross(pts[i], pts[j], pts[e[0]], pts[e[1]])
                }) continue
                var grazes = false
                // Any edge passing within 45 units of another node is rejected, so no node appears
                // to sit on an edge.
                for (k in 0 until n) if (k != i && k != j && distToSegment(pts[k], pts[i], pts[j]) < 45) {
                    grazes = true; break
                }
                if (grazes) continue
                edges.add(candidate); deg[i]++; deg[j]++
            }
            if (!connected(n, edges)) continue
            // For the first 39 attempts, any node with fewer than two edges is rejected; after
            // that, leaf nodes are accepted so the loop can finish.
            if (attempt < 40 && deg.any { it < 2 }) continue

            // re-seat the nodes on circle slots, in a shuffled order, so the starting
            // layout is tangled before the player touches anything.
            val ring = MutableList(n) { listOf(0, 0) }
            val order = (0 until n).shuffled(random)
            for (i in 0 until n) {
                // Slots are evenly spaced from angle -π/2 on a circle of radius 390 around (500,
                // 500), so coordinates stay within 110..890.
                val a = i.toDouble() / n * 2 * Math.PI - Math.PI / 2
                ring[order[i]] = listOf(
                    (V / 2 + cos(a) * (V / 2 - 110)).roundToInt(),
                    (V / 2 + sin(a) * (V / 2 - 110)).roundToInt(),
                )
            }
            val crossingCount = crossings(ring, edges).second
            // The threshold is at least n / 3 crossings and never under 2; n = 8 needs 3 crossings
            // and n = 24 needs 8.
            if (crossingCount >= max(2.0, n / 3.0)) {
                return UntangleState(n = n, pts = ring, edges = edges)
            }
        }
    }

    fun valid(s: UntangleState?): Boolean = s != null &&
        (SIZES.map { it.first }.contains(s.n)) && s.pts.size == s.n &&
        s.pts.all { it.size == 2 } &&
        s.edges.all { it.size == 2 && it.all { v -> v in 0 until s.n } }
}
