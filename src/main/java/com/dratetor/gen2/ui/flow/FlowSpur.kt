package com.dratetor.gen2.ui.flow

/** A chain of stations branching off another station. */
data class FlowSpur(
  /** Label of the station to branch from. */
  val from: String,
  val stations: List<FlowStation>,
)
