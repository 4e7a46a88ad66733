package com.dratetor.gen2.ui.lock

/**
 * A drawable segment between two dots, plus the boxes it borders.
 */
data class DotsEdge(
    val ax: Int, val ay: Int, val bx: Int, val by: Int,
    val boxes: List<Int>,
    val label: String,
)
