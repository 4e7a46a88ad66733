/*
 * Builds a value axis for a chart from a list of possibly null numbers. Non-finite values are
 * dropped, the range is widened to include zero, then snapped outward to multiples of a rounded
 * step, with one tick per step.
 */
package com.dratetor.gen2.ui.dashboards.board

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

class Scale(val min: Double, val max: Double, val ticks: List<Double>) {
    companion object {
        /**
         * Example: [3.0, 17.0] gives min 0 and max 17, a raw step of 4.25 rounded to 5, and ticks
         * 0, 5, 10, 15, 20.
         */
        fun of(values: List<Double?>): Scale {
            val finite = values.filterNotNull().filter { it.isFinite() }
            var min = minOf(0.0, finite.minOrNull() ?: 0.0)
            var max = maxOf(0.0, finite.maxOrNull() ?: 0.0)
            // Both bounds are zero only when every finite value is zero or none is left, so a
            // fixed 0 to 1 axis is used.
            if (max == min) return Scale(0.0, 1.0, listOf(0.0, 1.0))
            val step = niceStep((max - min) / 4)
            min = floor(min / step) * step
            max = ceil(max / step) * step
            // Snap ticks that are only rounding noise away from zero to exactly zero.
            val ticks = generateSequence(min) { it + step }
                .takeWhile { it <= max + step / 2 }
                .map { if (abs(it) < step / 1_000_000) 0.0 else it }
                .toList()
            return Scale(min, max, ticks)
        }

        // Rounds a raw step up to 1, 2, 2.5, 5 or 10 times its power of ten.
        private fun niceStep(raw: Double): Double {
            // The step is the rounded quarter of the span, which gives about four intervals.
            val magnitude = 10.0.pow(floor(log10(raw)))
            val frac = raw / magnitude
            val nice = when {
                frac <= 1.0 -> 1.0
                frac <= 2.0 -> 2.0
                frac <= 2.5 -> 2.5
                frac <= 5.0 -> 5.0
                else -> 10.0
            }
            return nice * magnitude
        }
    }
}
