package com.dratetor.gen2.ui.crud

/** Comparison a filter column applies against its value. */
enum class FilterOp {
    /** Exact match. */
    EQ,
    /** Lower bound — "from". */
    GTE,
    /** Upper bound — "to". */
    LTE,
}
