package com.dratetor.gen2.ui.sphere

/** The nodes currently drawn, starting at `from`, out of `total`. */
data class Shown(val nodes: List<ViewNode>, val total: Int, val from: Int)
