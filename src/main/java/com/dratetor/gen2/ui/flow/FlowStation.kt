package com.dratetor.gen2.ui.flow

/**
 * One stop in a flow's chain. Its rows are tied to the station before through row and rowField,
 * and a spur names the station it branches from by label.
 */
data class FlowStation(
  /** Where "open the record" goes. */
  val screen: String,
  val label: String,
  /** The fields its row shows, in order. */
  val displayFields: List<String>,
  val status: FlowStatus? = null,
  val progress: FlowProgress? = null,
  /** The field on THIS screen's rows that carries the foreign key of the row before. */
  val row: String,
  /** The field that key points at on the row before. */
  val rowField: String,
  /** The argument passed on when this row's record is opened. */
  val idArg: String,
  val link: String? = null,

  val linkMember: String? = null,
  /** The field on THIS screen's rows that carries the foreign key of its linked records. */
  val linked: String? = null,
  /** The field that key points at. */
  val linkedField: String? = null,
  /** True where the screen needs a tenant code. */
  val requiresTenantCode: Boolean = false,
)
