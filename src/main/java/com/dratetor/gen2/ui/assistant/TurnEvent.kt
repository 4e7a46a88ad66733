package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.json.JsonObject

/** One event of a turn: the event name and its JSON data object. */
data class TurnEvent(val name: String, val data: JsonObject)
