/*
 * Bundles a document string with JSON variables, an alias map and a root flag that defaults to
 * false.
 */
package com.dratetor.gen2.ui.sphere

import kotlinx.serialization.json.JsonObject

data class SphereRead(val document: String, val variables: JsonObject, val aliases: Map<String, String>, val root: Boolean = false)
