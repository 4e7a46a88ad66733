package com.dratetor.gen2.ui.composite.lines

/**
 * A parsed arithmetic expression of an arg path: field names, literals,
 * negation, rounding and binary operators.
 */
sealed interface Arithmetic {
    data class Name(val name: String) : Arithmetic
    data class Literal(val value: String) : Arithmetic
    data class Negate(val operand: Arithmetic) : Arithmetic
    data class Round(val operand: Arithmetic) : Arithmetic
    /**
     * Evaluation handles '+' and '-' and multiplies for any other operator char.
     */
    data class Binary(val operator: Char, val left: Arithmetic, val right: Arithmetic) : Arithmetic
}
