package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Turns one conversation's stored history (and, live, the streamed events)
 * into screen rows.
 *
 * An assistant turn folds into the open ANSWER bubble when it directly
 * follows another answer, so a whole run of assistant turns reads as a single
 * answer, while anything else in between (a user turn, a note) starts a
 * fresh one.
 */
internal class ChatTranscript {
    private val rows = mutableListOf<ChatItem>()
    private val previewOutcomes = mutableMapOf<String, String>()

    /**
     * Returns a copy, so a caller's list does not change as later events are folded in.
     */
    val items: List<ChatItem>
        get() = rows.toList()

    /** What the user answered to each preview card they have seen. */
    val outcomes: Map<String, String>
        get() = previewOutcomes.toMap()

    fun clear() {
        rows.clear()
        previewOutcomes.clear()
    }

    /** Replace everything with a stored history (opening / switching). */
    fun load(messages: List<StoredMessage>) {
        // Outcomes are cleared too, so they reflect only the loaded history.
        clear()
        for (message in messages) turn(message.content)
    }

    /**
     * Fold ONE stored event into the rows: assistant turns become answer
     * parts, other turns bring tool results, notes and the user's words.
     */
    fun turn(content: JsonObject) {
        val role = content.string("role")
        val blocks = (content["blocks"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        // Any other role, including a missing one, is read as a user turn.
        if (role == "assistant") {
            val parts = blocks.mapNotNull { block ->
                when (block.string("type")) {
                    "text" -> block.string("text")?.takeIf { it.isNotEmpty() }?.let(Part::Words)
                    "tool_use" -> Part.Call(
                        id = block.string("id").orEmpty(),
                        name = block.string("name").orEmpty(),
                        input = block["input"] as? JsonObject ?: JsonObject(emptyMap()),
                    )
                    else -> null
                }
            }
            // A turn with no text and no tool call (empty text is dropped) adds nothing and leaves
            // the open answer open.
            if (parts.isEmpty()) return
            val open = rows.lastOrNull() as? ChatItem.Answer
            if (open != null) {
                // The later turn's provider and model win, and a turn without them keeps the
                // earlier ones.
                rows[rows.lastIndex] = open.copy(
                    parts = open.parts + parts,
                    provider = content.string("provider") ?: open.provider,
                    model = content.string("model") ?: open.model,
                )
            } else {
                rows += ChatItem.Answer(
                    parts = parts,
                    provider = content.string("provider"),
                    model = content.string("model"),
                )
            }
            return
        }
        // A user turn brings its tool results back, attached to the matching
        // call chip of an earlier answer.
        blocks.forEach { block ->
            when (block.string("type")) {
                "tool_result" -> result(
                    id = block.string("id").orEmpty(),
                    text = block.string("text").orEmpty(),
                    isError = block.bool("isError"),
                    view = block["view"] as? JsonObject,
                )
                // A note carries the outcome of a preview.
                "note" -> note(block)
                // The user's own words.
                "text" -> block.string("text")?.let(::asked)
            }
        }
    }

    /** Adds the user's own words as a row. */
    fun asked(text: String) {
        rows += ChatItem.Asked(text)
    }

    /** Appends a streamed piece of text to the open answer. */
    fun text(delta: String) {
        // Returning here keeps an empty delta from opening an empty answer bubble.
        if (delta.isEmpty()) return
        // This appends an empty answer when the last row is not one, so rows.lastIndex always
        // points at it below.
        val open = answer()
        // Consecutive pieces extend the last words part instead of adding a new one.
        val words = open.parts.lastOrNull() as? Part.Words
        rows[rows.lastIndex] = if (words != null) {
            open.copy(parts = open.parts.dropLast(1) + Part.Words(words.text + delta))
        } else {
            open.copy(parts = open.parts + Part.Words(delta))
        }
    }

    fun call(id: String, name: String, input: JsonObject) {
        val open = answer()
        rows[rows.lastIndex] = open.copy(parts = open.parts + Part.Call(id, name, input))
    }

    fun result(id: String, text: String, isError: Boolean, view: JsonObject?) {
        // The newest bubble is searched first, and within it the first call with this id. A result
        // with no matching call is dropped, and a repeated result replaces the earlier one.
        for (index in rows.indices.reversed()) {
            val bubble = rows[index] as? ChatItem.Answer ?: continue
            val callIndex = bubble.parts.indexOfFirst { it is Part.Call && it.id == id }
            if (callIndex < 0) continue
            val call = bubble.parts[callIndex] as Part.Call
            val parts = bubble.parts.toMutableList()
            parts[callIndex] = call.copy(result = CallResult(text, isError, view))
            rows[index] = bubble.copy(parts = parts)
            return
        }
    }

    fun note(block: JsonObject) {
        val id = block.string("previewId")
        val outcome = block.string("outcome")
        // A later note for the same preview overwrites its outcome. The row is added even when the
        // id or outcome is missing.
        if (id != null && outcome != null) previewOutcomes[id] = outcome
        rows += ChatItem.Noted(
            text = block.string("text").orEmpty(),
            previewId = id,
            outcome = outcome,
            view = block["view"] as? JsonObject,
        )
    }

    private fun answer(): ChatItem.Answer =
        (rows.lastOrNull() as? ChatItem.Answer) ?: ChatItem.Answer(parts = emptyList<Part>())
            .also { rows += it }
}
