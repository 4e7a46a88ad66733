package com.dratetor.gen2.ui.composite

/** A recurring question rendered on [lines] extra header lines, in [fills]
 *  shares. A share may be 0 — the question draws nothing there. */
data class HeaderFillQuestion(val question: String, val lines: Int, val fills: List<Pair<String, Int>>)
