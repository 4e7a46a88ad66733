package com.dratetor.gen2.ui.format

/** @property group thousands separator. @property decimal decimal separator. */
data class NumberSymbols(val group: String, val decimal: String)
