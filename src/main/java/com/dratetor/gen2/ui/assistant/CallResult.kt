/*
 * Carries a call's text, error flag and optional JSON view.
 */
package com.dratetor.gen2.ui.assistant

import kotlinx.serialization.json.JsonObject

data class CallResult(val text: String, val isError: Boolean, val view: JsonObject?) {
    /**
     * Null whenever view is null.
     */
    val previewId: String? get() = view?.string("previewId")
}
