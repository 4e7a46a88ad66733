package com.dratetor.gen2.ui.scout

/** The operator a filter uses. */
enum class Operator {
    EQ, NE, LT, LTE, GT, GTE, BETWEEN, IN, NOT_IN, CONTAINS, STARTS_WITH, ENDS_WITH,
    /**
     * WITHIN takes its period from OperatorChoice.within rather than from value.
     */
    EMPTY, NOT_EMPTY, WITHIN,
}
