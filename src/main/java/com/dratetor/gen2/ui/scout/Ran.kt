package com.dratetor.gen2.ui.scout

import kotlinx.serialization.json.JsonObject

/** A ran query: the [query] body sent, its [table] and whether the result is [grouped]. */
data class Ran(val query: JsonObject, val table: String, val grouped: Boolean)
