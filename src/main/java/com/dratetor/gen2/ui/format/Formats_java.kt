package com.dratetor.gen2.ui.format

import java.text.DecimalFormatSymbols

// The default locale's grouping and decimal separators.
internal fun numberSymbols(): NumberSymbols {
    // Uses the default locale; each separator is a single character turned into a string.
    val symbols = DecimalFormatSymbols.getInstance()
    return NumberSymbols(
        group = symbols.groupingSeparator.toString(),
        decimal = symbols.decimalSeparator.toString(),
    )
}
