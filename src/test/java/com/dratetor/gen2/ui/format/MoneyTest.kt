/*
 * Tests Decimal, whose value is units divided by ten to the power of scale: parsing with
 * toDecimal, the arithmetic operators, rounding under a MoneyRule, toPlain, and formatMoney.
 * Overflow anywhere throws ArithmeticException instead of wrapping, while text that is not a
 * number parses to null.
 */
package com.dratetor.gen2.ui.format

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Exact amounts: how text becomes a [Decimal], the arithmetic on it, rounding, and money text. */
@RunWith(RobolectricTestRunner::class)
class MoneyTest {

    @Test
    fun textParsesToExactUnitsKeepingTheWrittenScale() {
        // The written scale is kept even with trailing zeros, so "1.50" is 150 at scale 2, and
        // leading zeros drop from the units only.
        assertEquals(Decimal(150, 2), toDecimal("1.50"))
        assertEquals(Decimal(-5, 1), toDecimal(" -0.5 "))
        assertEquals(Decimal(5, 1), toDecimal(".5"))
        assertEquals(Decimal(1230, 2), toDecimal("00012.30"))
        // Exponent forms widen or narrow the scale instead of going through a double.
        assertEquals(Decimal(150, 0), toDecimal("1.5e2"))
        assertEquals(Decimal(25, 2), toDecimal("2.5E-1"))
        assertNull(toDecimal(null))
        assertNull(toDecimal("  "))
        assertNull(toDecimal("-"))
        assertNull(toDecimal("12a"))
        assertNull(toDecimal("1e2e3"))
        // Twenty-one digits exceed a Long, which throws rather than returning null.
        assertThrows(ArithmeticException::class.java) { toDecimal("123456789012345678901") }
    }

    @Test
    fun arithmeticAlignsScalesAndRefusesToOverflow() {
        // 1.5 aligns to 150 at scale 2 before adding 25; in a product the scales add, so 15 × -2
        // is -30 at scale 2.
        assertEquals(Decimal(175, 2), Decimal(15, 1) + Decimal(25, 2))
        assertEquals(Decimal(75, 2), Decimal(1, 0) - Decimal(25, 2))
        assertEquals(Decimal(-30, 2), Decimal(15, 1) * Decimal(-2, 1))
        assertEquals(Decimal(-15, 1), -Decimal(15, 1))
        assertThrows(ArithmeticException::class.java) { Decimal(Long.MAX_VALUE, 0) + Decimal(1, 0) }
        assertThrows(ArithmeticException::class.java) { Decimal(Long.MIN_VALUE, 0) - Decimal(1, 0) }
        assertThrows(ArithmeticException::class.java) { Decimal(Long.MAX_VALUE / 2, 0) * Decimal(3, 0) }
        // Aligning to the wider scale can overflow on its own.
        assertThrows(ArithmeticException::class.java) { Decimal(Long.MAX_VALUE / 2, 0) + Decimal(1, 1) }
        // A negative scale is refused at construction.
        assertThrows(IllegalArgumentException::class.java) { Decimal(1, -1) }
    }

    @Test
    fun roundingBreaksTiesByTheRuleAndAwayFromZeroForNegatives() {
        val up = MoneyRule(2, RoundingMode.HALF_UP)
        val even = MoneyRule(2, RoundingMode.HALF_EVEN)
        // 12.345 to two places is a tie: HALF_UP gives 12.35, HALF_EVEN keeps the even 12.34 but
        // turns 12.355 into 12.36, and negatives mirror these.
        assertEquals(Decimal(1235, 2), Decimal(12345, 3).round(up))
        assertEquals(Decimal(1234, 2), Decimal(12345, 3).round(even))
        assertEquals(Decimal(1236, 2), Decimal(12355, 3).round(even))
        assertEquals(Decimal(-1235, 2), Decimal(-12345, 3).round(up))
        assertEquals(Decimal(-1234, 2), Decimal(-12345, 3).round(even))
        // Off a tie both rules go to the nearer value.
        assertEquals(Decimal(1234, 2), Decimal(123449, 4).round(up))
        assertEquals(Decimal(1235, 2), Decimal(123451, 4).round(even))
        // Fewer places than the rule only widen.
        assertEquals(Decimal(150, 2), Decimal(15, 1).round(up))
        // 0.4 at no places rounds down to 0.
        assertEquals(Decimal(0, 0), Decimal(4, 1).round(MoneyRule(0, RoundingMode.HALF_UP)))
    }

    @Test
    fun plainTextKeepsAWholeDigitAndTheSign() {
        // A value below one keeps a leading 0 and its sign, and trailing scale zeros are printed.
        assertEquals("-0.05", Decimal(-5, 2).toPlain())
        assertEquals("150", Decimal(150, 0).toPlain())
        assertEquals("0.00", Decimal(0, 2).toPlain())
        assertEquals("12.34", Decimal(1234, 2).toString())
    }

    @Test
    fun moneyTextRoundsHalfUpGroupsWithTheReadersSymbolsAndHidesNegativeZero() {
        val english = NumberSymbols(",", ".")
        val german = NumberSymbols(".", ",")
        // Half-up rounding turns .891 into .89 and .895 into .90, and -1234.5 at no places into
        // -1,235; -0.004 rounds to zero and prints without a sign.
        assertEquals("1,234,567.89", formatMoney("1234567.891", 2, english))
        assertEquals("1.234.567,90", formatMoney("1234567.895", 2, german))
        assertEquals("-1,235", formatMoney("-1234.5", 0, english))
        assertEquals("999.00", formatMoney("999", 2, english))
        assertEquals("0.00", formatMoney("-0.004", 2, english))
        assertEquals("", formatMoney("  ", 2, english))
        assertEquals("", formatMoney(null, 2, english))
        // Text that is no number, or too long to hold, comes back as it was.
        assertEquals("n/a", formatMoney("n/a", 2, english))
        assertEquals("123456789012345678901", formatMoney("123456789012345678901", 2, english))
        assertEquals("0.0000000000000000000001", formatMoney("0.0000000000000000000001", 2, english))
    }
}
