package com.dratetor.gen2.ui.format

/** Rounding applied when a value is fixed to its decimal scale. */
enum class RoundingMode { HALF_UP, HALF_EVEN }
