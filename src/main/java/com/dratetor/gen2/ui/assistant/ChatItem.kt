/*
 * A closed set of chat entries: a question, a note with optional preview and outcome, and an
 * answer made of parts.
 */
package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.json.JsonObject

sealed interface ChatItem {
    data class Asked(val text: String) : ChatItem
    data class Noted(val text: String, val previewId: String?, val outcome: String?, val view: JsonObject?) : ChatItem
    data class Answer(val parts: List<Part>, val provider: String? = null, val model: String? = null) : ChatItem
}
