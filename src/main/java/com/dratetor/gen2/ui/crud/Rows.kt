package com.dratetor.gen2.ui.crud

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Call forms of the row readers in Values.kt. They live in their own file because a top-level
// function and an extension of the same name and receiver type clash in one JVM class.

/** The row's primary key as text, or null when it has none. */
internal fun pid(row: JsonObject): String? = row.pid()

/** The value at a dotted [path] of [row]; null on any missing step or a JSON null. */
internal fun at(row: JsonObject, path: String): JsonElement? = row.at(path)

/** The row's label from [displayFields]; see [rowLabel]. */
internal fun JsonObject.rowLabel(displayFields: List<String>): String = rowLabel(this, displayFields)

/** A camelCase key as its display label — `theInitialRate` → `The Initial Rate`. */
internal fun String.toLabel(): String = toLabel(this)
