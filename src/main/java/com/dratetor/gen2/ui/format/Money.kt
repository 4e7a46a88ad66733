package com.dratetor.gen2.ui.format

import kotlin.text.Regex

/**
 * Two places, rounding half up.
 */
internal val FALLBACK_RULE: MoneyRule = MoneyRule(2, RoundingMode.HALF_UP)

/**
 * A literal's text as exact decimal units, or null when it isn't a number.
 * Throws when it has more digits than an amount holds.
 */
internal fun toDecimal(text: String?): Decimal? {
    val clean = text?.trim().orEmpty()
    if (clean.isEmpty()) return null
    // Exponent text is first turned into plain text, so "1.5e2" parses as "150".
    val plain = if ('e' in clean || 'E' in clean) exponentToPlain(clean) ?: return null else clean
    val match = DECIMAL_TEXT.matchEntire(plain) ?: return null
    val (sign, whole, fraction) = match.destructured
    if (whole.isEmpty() && fraction.isEmpty()) return null
    // Leading zeros are trimmed so they don't count against the Long's 19 digits; ".5" gives units
    // 5 at scale 1.
    val digits = (whole.ifEmpty { "0" } + fraction).trimStart('0').ifEmpty { "0" }
    val magnitude =
        digits.toLongOrNull() ?: throw ArithmeticException("$text has more digits than an amount holds")

    // The scale is the count of fraction digits as written, so "1.50" keeps units 150 at scale 2.
    return Decimal(if (sign == "-") -magnitude else magnitude, fraction.length)
}

// A number in exponent form, such as "1.5e2", as plain decimal text; null when it isn't one.
private fun exponentToPlain(text: String): String? {
    val mantissa = text.substringBefore('e').substringBefore('E')
    // Text such as "1e2e3" has no integer exponent and gives null.
    val exponent = text.substringAfter('e', text.substringAfter('E', "")).toIntOrNull() ?: return null
    val exact = toDecimal(mantissa) ?: return null
    // A negative scale means the exponent adds whole zeros: widen the units at scale 0.
    val rescaled = exact.scale - exponent

    return when {
        // For "1.5e2": units 15, scale 1, rescaled -1, so 15 × 10 gives "150".
        rescaled >= 0 -> Decimal(exact.units, rescaled).toPlain()
        else ->
            Decimal(
                multiplyExact(exact.units, pow10(-rescaled)),
                0,
            ).toPlain()
    }
}

private fun align(
    a: Decimal,
    b: Decimal,
): Triple<Long, Long, Int> {
    // 1.5 + 0.25 aligns to scale 2: 150 + 25 = 175, which is 1.75.
    val scale = maxOf(a.scale, b.scale)
    return Triple(
        multiplyExact(a.units, pow10(scale - a.scale)),
        multiplyExact(b.units, pow10(scale - b.scale)),
        scale,
    )
}

internal operator fun Decimal.plus(other: Decimal): Decimal {
    val (a, b, scale) = align(this, other)
    return Decimal(addExact(a, b), scale)
}

internal operator fun Decimal.minus(other: Decimal): Decimal {
    val (a, b, scale) = align(this, other)
    return Decimal(addExact(a, -b), scale)
}

internal operator fun Decimal.times(other: Decimal): Decimal =
    Decimal(multiplyExact(this.units, other.units), this.scale + other.scale)

internal operator fun Decimal.unaryMinus(): Decimal = Decimal(-this.units, this.scale)

internal fun Decimal.round(rule: MoneyRule): Decimal {
    // Fewer places than the rule only widens: 1.5 at two places becomes 150 at scale 2.
    if (this.scale <= rule.scale) return Decimal(multiplyExact(this.units, pow10(rule.scale - this.scale)), rule.scale)

    val divisor = pow10(this.scale - rule.scale)
    val negative = this.units < 0
    val magnitude = if (negative) -this.units else this.units
    // The magnitude is rounded, so ties on a negative amount move away from zero: -12.345 becomes
    // -12.35.
    val quotient = magnitude / divisor
    val remainder = magnitude % divisor
    // Ties go up for HALF_UP, otherwise to the even quotient.
    val away = remainder > divisor - remainder ||
        (remainder == divisor - remainder && (rule.mode == RoundingMode.HALF_UP || quotient % 2 == 1L))

    return Decimal(if (negative) -(quotient + if (away) 1 else 0) else quotient + if (away) 1 else 0, rule.scale)
}

// Scale 0 prints no dot.
internal fun Decimal.toPlain(): String {
    val negative = this.units < 0
    // Padding to scale + 1 digits keeps a whole digit: units -5 at scale 2 print "-0.05".
    val digits = (if (negative) this.units.toString().removePrefix("-") else this.units.toString()).padStart(this.scale + 1, '0')
    val whole = digits.substring(0, digits.length - this.scale)
    val fraction = if (this.scale == 0) "" else "." + digits.substring(digits.length - this.scale)

    return (if (negative) "-" else "") + whole + fraction
}

/**
 * [value] rounded half up to [scale] places, with [symbols]' grouping and decimal separators.
 * Blank or missing text gives "", text that isn't a number comes back as it is, and a zero
 * amount never shows a minus sign.
 */
internal fun formatMoney(
    value: String?,
    scale: Int,
    symbols: NumberSymbols = readerNumberSymbols,
): String {
    if (value.isNullOrBlank()) return ""
    // Any exception while parsing, including an overflow, returns the text unchanged.
    val decimal = runCatching { toDecimal(value) }.getOrNull() ?: return value
    val plain = runCatching { decimal.round(MoneyRule(scale, RoundingMode.HALF_UP)).toPlain() }.getOrNull() ?: return value
    val negative = plain.startsWith('-')
    val whole = plain.removePrefix("-").substringBefore('.')
    val fraction = plain.substringAfter('.', "")
    // Groups of three from the right: "1234567" joins as "1,234,567" with a comma.
    val grouped = whole.reversed().chunked(3).map { it.reversed() }.reversed().joinToString(symbols.group)
    // A tiny negative can round to all zeros; this keeps "-0.00" from showing.
    val zero = whole.all { it == '0' } && fraction.all { it == '0' }

    return (if (negative && !zero) "-" else "") + grouped + (if (fraction.isEmpty()) "" else symbols.decimal + fraction)
}

private fun pow10(exponent: Int): Long {
    // 10^18 is the largest power of ten a Long holds.
    require(exponent in 0..18) { "10^$exponent is past what an amount holds" }
    var result = 1L
    repeat(exponent) { result *= 10 }

    return result
}

private fun addExact(
    a: Long,
    b: Long,
): Long {
    val sum = a + b
    // Overflow shows as a sum whose sign differs from both operands.
    if ((a xor sum) and (b xor sum) < 0) throw ArithmeticException("$a + $b is past what an amount holds")

    return sum
}

private fun multiplyExact(
    a: Long,
    b: Long,
): Long {
    if (a == 0L || b == 0L) return 0
    val product = a * b
    // Long.MIN_VALUE × -1 wraps back to Long.MIN_VALUE and passes the division check, so it is
    // tested apart.
    if (product / b != a || (a == -1L && b == Long.MIN_VALUE) || (b == -1L && a == Long.MIN_VALUE)) {
        throw ArithmeticException("$a × $b is past what an amount holds")
    }

    return product
}

// An optional sign, whole digits, and an optional fraction after a dot.
private val DECIMAL_TEXT = Regex("^([+-]?)(\\d*)(?:\\.(\\d*))?$")
