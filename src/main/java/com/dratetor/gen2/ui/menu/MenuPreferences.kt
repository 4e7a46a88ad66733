package com.dratetor.gen2.ui.menu

import com.dratetor.gen2.ui.platform.storeText
import com.dratetor.gen2.ui.platform.storedText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Persisted navigation UI state:
 *   rpm.sidebarCollapsed - 'true' when the side menu is collapsed
 *   rpm.menuSections     - JSON array of the open (expanded) menu group ids
 */
object MenuPreferences {

    private const val COLLAPSED = "rpm.sidebarCollapsed"
    private const val SECTIONS = "rpm.menuSections"

    /**
     * Only the exact text "true" counts. A missing value reads as expanded.
     */
    fun collapsed(): Boolean = storedText(COLLAPSED) == "true"
    fun setCollapsed(collapsed: Boolean) = storeText(COLLAPSED, collapsed.toString())

    fun openSections(): List<String> =
        runCatching {
            // A missing key reads as an empty array. Malformed JSON, a non-array, or any object or
            // array element makes the whole result empty.
            val array = Json.parseToJsonElement(storedText(SECTIONS) ?: "[]") as JsonArray
            // JSON null entries are dropped.
            array.mapNotNull { it.jsonPrimitive.contentOrNull }
        }.getOrDefault(emptyList())

    fun setOpenSections(open: List<String>) =
        storeText(SECTIONS, JsonArray(open.map { JsonPrimitive(it) }).toString())

    /** Both navigation preferences reset for a fresh signed-in session. */
    fun resetForSignIn() {
        setCollapsed(false)
        setOpenSections(emptyList())
    }
}
