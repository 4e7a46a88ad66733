package com.dratetor.gen2.ui.flow

import kotlinx.serialization.json.JsonObject

/** Reads the rows of a flow's stations. */
interface FlowReader {
  /** One row of [station] by its id. */
  suspend fun row(station: FlowStation, id: String): JsonObject?

  /** The rows of [station] linked to the given [parents]; null when the station cannot be read. */
  suspend fun linked(station: FlowStation, parents: List<JsonObject>): LinkedRows?
}
