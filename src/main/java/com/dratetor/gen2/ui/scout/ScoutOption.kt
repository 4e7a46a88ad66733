package com.dratetor.gen2.ui.scout

/** One value an enum column may hold: the stored [value] and the [label] shown for it. */
data class ScoutOption(val value: String, val label: String)
