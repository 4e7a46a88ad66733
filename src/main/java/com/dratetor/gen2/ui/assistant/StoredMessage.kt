/*
 * Serializable record pairing a sequence number with a JSON object; absent fields decode as 0 and
 * an empty object.
 */
package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class StoredMessage(val seq: Int = 0, val content: JsonObject = JsonObject(emptyMap()))
