package com.dratetor.gen2.ui.sphere

/** Comparison operator; [label] is its display symbol. */
enum class Operator(val label: String) {
    EQ("="),
    LT("<"),
    /**
     * LTE and GTE display as single Unicode symbols, not two-character forms.
     */
    LTE("≤"),
    GT(">"),
    GTE("≥"),
}
