package com.dratetor.gen2.ui.scout

/** A chosen operator plus its value: [within] for a date period, [value] for everything else. */
data class OperatorChoice(
    val key: String,
    val label: String,
    val op: Operator,
    val within: WithinChoice? = null,
    val value: String? = null,
)
