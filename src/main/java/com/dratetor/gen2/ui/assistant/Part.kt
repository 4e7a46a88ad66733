package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.json.JsonObject

/** One piece of an answer: the assistant's words, or a tool it called with what came back. */
sealed interface Part {
    /** Text the assistant wrote. */
    data class Words(val text: String) : Part

    /** A tool call by its [id]: the tool's [name], its [input], and its [result] once it is back. */
    data class Call(val id: String, val name: String, val input: JsonObject, val result: CallResult? = null) : Part
}
