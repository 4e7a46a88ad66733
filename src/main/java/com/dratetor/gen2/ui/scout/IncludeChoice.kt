package com.dratetor.gen2.ui.scout

/** A nested block the user can include. [blocked] is non-null when the
 *  choice is unavailable. */
data class IncludeChoice(
    val path: String, val label: String, val many: Boolean, val blocked: String? = null,
)
