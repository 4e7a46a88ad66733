package com.dratetor.gen2.ui.flow

/** One flow, fully specified as data. */
data class FlowSpec(
  val name: String,
  /** The key of this flow's tint. */
  val colour: String,
  /** The row limit. */
  val limit: Int,
  /** The main chain of stations, in order. */
  val stations: List<FlowStation>,
  /** Extra chains of stations. */
  val branches: List<List<FlowStation>> = emptyList(),
  /** Chains branching off a named station — see [FlowSpur]. */
  val spurs: List<FlowSpur> = emptyList(),
)
