/*
 * Holds an exact amount as integer units over ten to the scale, printed as plain text by toPlain.
 */
package com.dratetor.gen2.ui.format

/**
 * An exact decimal: [units] × 10^-[scale].
 */
data class Decimal(val units: Long, val scale: Int) {
    init {
        require(scale >= 0) { "A scale is a count of places: $scale" }
    }

    override fun toString(): String = toPlain()

    companion object {
        val ZERO = Decimal(0, 0)
    }
}
