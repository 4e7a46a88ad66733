/*
 * Immutable data holder with two lists of strings and one string-to-string map for a station's
 * status; it has no behaviour of its own.
 */
package com.dratetor.gen2.ui.flow

data class FlowStatus(
  val done: List<String>,
  val stopped: List<String>,
  val labels: Map<String, String>,
)
