/*
 * Helpers that read loosely typed fields from parsed JSON objects without failing on a missing
 * key, flatten any JSON value into one readable line, and turn a tool call's name and input into a
 * short sentence for display.
 */
@file:JvmName("ChatTranscriptKt")

package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Any present primitive comes back as its text, so a number 42 gives "42"; a missing key, JSON
 * null or an array or object gives null.
 */
internal fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString || it.contentOrNull != null }?.contentOrNull

/**
 * Only a primitive whose content reads as true gives true; a missing key, null or anything else
 * gives false.
 */
internal fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull == true

/**
 * A null or non-array gives an empty list, and elements that are not objects are dropped.
 */
internal fun JsonElement?.objects(): List<JsonObject> =
    (this as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

/** A readable line for a value parsed off the wire. */
internal fun JsonElement.asText(): String = when (this) {
    is JsonPrimitive -> contentOrNull ?: ""
    is JsonArray -> jsonArray.joinToString(", ") { it.asText() }
    is JsonObject -> jsonObject.entries.joinToString(", ") { (k, v) -> "$k: ${v.asText()}" }
}

/**
 * One short sentence for a tool call, in place of the tool's wire name.
 */
internal fun describeCall(name: String, input: JsonObject): String {
    val screen = input["screen"]?.jsonPrimitive?.contentOrNull
    val id = input["id"]?.jsonPrimitive?.contentOrNull
    // For example, "search" with screen "Contacts" and query "ann" reads "Searched Contacts for
    // “ann”"; an unknown name falls back to "Used" plus the name.
    return when (name) {
        "list_screens" -> "Read the menu"
        "describe_screen" -> "Looked at ${screen ?: "a screen"}"
        "guide" -> "Read TickTalk's guide"
        "search" -> "Searched ${screen ?: "a list"}${input["query"]?.jsonPrimitive?.contentOrNull?.let { " for “$it”" }.orEmpty()}"
        "get" -> "Read ${id ?: "a record"}${screen?.let { " in $it" }.orEmpty()}"
        "whoami" -> "Checked who you are and today's date"
        "run_report" -> "Made a report"
        "job_status" -> "Checked the export"
        "save" -> "Prepared changes to ${screen ?: "records"}"
        "delete" -> "Prepared deletes in ${screen ?: "records"}"
        "export" -> "Started an export"
        "import" -> "Prepared an import into ${screen ?: "a list"}"
        "run_action" ->
            "Prepared ${input["action"]?.jsonPrimitive?.contentOrNull ?: "an action"}${screen?.let { " on $it" }.orEmpty()}"
        "scout" -> "Asked Scout"
        else -> "Used $name"
    }
}
