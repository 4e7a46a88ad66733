package com.dratetor.gen2.ui.sphere

/** Internal HSL triple. */
private data class Hsl(val h: Double, val s: Double, val l: Double)
