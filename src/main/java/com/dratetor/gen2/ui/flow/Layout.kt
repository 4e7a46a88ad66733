/*
 * Bundles placed items, column and row counts, and string-pair tracks.
 */
package com.dratetor.gen2.ui.flow

data class Layout(val placed: List<Placed>, val columns: Int, val rows: Int, val tracks: List<Pair<String, String>>)
