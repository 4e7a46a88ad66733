package com.dratetor.gen2.ui.format

/** @property scale digits after the decimal point. @property mode rounding mode applied at this scale. */
data class MoneyRule(val scale: Int, val mode: RoundingMode)
