package com.dratetor.gen2.ui.scout

/** A measure: an aggregate [fn], optionally applied over a [path]. */
data class Measure(val fn: Fn, val path: String? = null)
