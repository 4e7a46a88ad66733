/*
 * Evaluates parsed Arithmetic trees to exact Decimal values by recursive descent, getting each
 * field's text through the caller's read function, and lists the field names a tree refers to.
 * namesOf walks the tree left to right and keeps repeats, so a name used twice appears twice.
 * isBlankFor builds on namesOf, and a tree made only of literals counts as blank because it reads
 * no fields. readDecimal is where any unreadable input becomes zero.
 */
@file:JvmName("ArithmeticKt")

package com.dratetor.gen2.ui.composite.lines

import com.dratetor.gen2.ui.format.Decimal
import com.dratetor.gen2.ui.format.FALLBACK_RULE
import com.dratetor.gen2.ui.format.MoneyRule
import com.dratetor.gen2.ui.format.minus
import com.dratetor.gen2.ui.format.plus
import com.dratetor.gen2.ui.format.round
import com.dratetor.gen2.ui.format.times
import com.dratetor.gen2.ui.format.toDecimal
import com.dratetor.gen2.ui.format.unaryMinus

/**
 * Evaluates [expression] in exact [Decimal]; a [Arithmetic.Round] node rounds
 * by [rule]. Any operator other than '+' and '-' multiplies.
 */
fun evaluateExact(
    expression: Arithmetic,
    read: (String) -> String,
    rule: MoneyRule = FALLBACK_RULE,
): Decimal = when (expression) {
    is Arithmetic.Name -> readDecimal(read(expression.name))
    is Arithmetic.Literal -> readDecimal(expression.value)
    is Arithmetic.Negate -> -evaluateExact(expression.operand, read, rule)
    is Arithmetic.Round -> evaluateExact(expression.operand, read, rule).round(rule)
    is Arithmetic.Binary -> {
        // The left operand is evaluated before the right one, so read is called for field names in
        // the same left-to-right order that namesOf lists them.
        val left = evaluateExact(expression.left, read, rule)
        val right = evaluateExact(expression.right, read, rule)
        // For example, Binary('*', Name("qty"), Literal("2")) gives 6 when qty reads as "3", and 0
        // when qty reads as "abc", because readDecimal turns text it cannot parse into zero.
        when (expression.operator) {
            '+' -> left + right
            '-' -> left - right
            else -> left * right
        }
    }
}

/** Unparsable text reads as zero. */
private fun readDecimal(text: String): Decimal =
    runCatching { toDecimal(text) }.getOrNull() ?: Decimal.ZERO

/** The field names [expression] reads. */
fun namesOf(expression: Arithmetic): List<String> = when (expression) {
    is Arithmetic.Name -> listOf(expression.name)
    is Arithmetic.Literal -> emptyList()
    is Arithmetic.Negate -> namesOf(expression.operand)
    is Arithmetic.Round -> namesOf(expression.operand)
    is Arithmetic.Binary -> namesOf(expression.left) + namesOf(expression.right)
}

/** True when every field [expression] reads is null or empty. */
fun isBlankFor(expression: Arithmetic, read: (String) -> String?): Boolean =
    namesOf(expression).all { read(it).isNullOrEmpty() }
