package com.dratetor.gen2.ui.flow

/** Progress figures for a station's rows. */
data class FlowProgress(
  /** The field the progress is counted in. */
  val field: String,
  /** The field holding the total the count is measured against, if any. */
  val of: String? = null,

  val part: List<String>? = null,
  val done: List<String>? = null,
  val labels: Map<String, String>? = null,
)
