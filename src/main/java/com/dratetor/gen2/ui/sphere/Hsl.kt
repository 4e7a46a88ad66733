package com.dratetor.gen2.ui.sphere

/** Internal HSL triple. */
internal data class Hsl(val h: Double, val s: Double, val l: Double)
