/*
 * Lays out a grid of b by b boxes as drawing coordinates. Each edge gets its endpoints, a spoken
 * label and the boxes it borders, and each box gets the indices of its four sides.
 */
package com.dratetor.gen2.ui.lock

/** Every drawable edge and box of a dots grid, derived once per board size. */
class DotsGeometry(val b: Int) {

    val edges: List<DotsEdge>
    val boxes: List<List<Int>>

    init {
        val step = DotsRules.GAP; val margin = DotsRules.M
        val drawn = mutableListOf<Triple<Pair<Int, Int>, Pair<Int, Int>, String>>()
        // Edges are numbered with all horizontal ones first, b per row across b+1 rows, followed
        // by the vertical ones.
        for (y in 0..b) for (x in 0 until b)
            drawn += Triple(Pair(margin + x * step, margin + y * step), Pair(margin + (x + 1) * step, margin + y * step),
                "Row ${y + 1}, dots ${x + 1} and ${x + 2}")
        for (y in 0 until b) for (x in 0..b)
            drawn += Triple(Pair(margin + x * step, margin + y * step), Pair(margin + x * step, margin + (y + 1) * step),
                "Column ${x + 1}, dots ${y + 1} and ${y + 2}")
        val perEdge = drawn.map { mutableListOf<Int>() }
        val horizontal = b * (b + 1)
        val squares = mutableListOf<List<Int>>()
        for (y in 0 until b) for (x in 0 until b) {
            // The sides are top, bottom, left and right; with b = 2 there are 6 horizontal edges,
            // so box (1,1) has sides 3, 5, 10 and 11.
            val sides = listOf(
                y * b + x,
                (y + 1) * b + x,
                horizontal + y * (b + 1) + x,
                horizontal + y * (b + 1) + x + 1,
            )
            // Boxes are indexed in row-major order, so an edge on the border lists one box and an
            // inner edge lists two.
            sides.forEach { perEdge[it] += squares.size }
            squares += sides
        }
        edges = drawn.mapIndexed { index, (a, z, label) ->
            DotsEdge(a.first, a.second, z.first, z.second, perEdge[index], label)
        }
        boxes = squares
    }
}
