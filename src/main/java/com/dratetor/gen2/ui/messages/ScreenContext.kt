package com.dratetor.gen2.ui.messages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Collects the errors on screen; null where nobody collects them. */
val LocalShownErrors: ProvidableCompositionLocal<ShownErrors?> = staticCompositionLocalOf { null }

/**
 * Registers [text] as shown for as long as this call stays in the composition.
 * Whitespace is collapsed to single spaces; blank text registers nothing.
 */
@Composable
fun ShownError(text: String?) {
    val errors = LocalShownErrors.current ?: return
    val line = text?.replace(Regex("\\s+"), " ")?.trim().orEmpty()
    if (line.isEmpty()) return

    // Keyed on the text too, so a changed message disposes the old entry before registering the
    // new one.
    DisposableEffect(errors, line) {
        // A fresh identity per call, so two fields showing the same line each hold an entry; one
        // leaving keeps the other's.
        val key = Any()
        errors.show(key, line)
        onDispose { errors.hide(key) }
    }
}

/** "Label: message" for a field, the label stripped of a trailing required-marker `*`. */
fun fieldError(label: String, message: String?): String? {
    if (message.isNullOrBlank()) return null
    // "Name *" gives "Name"; a label of only "*" leaves the message alone.
    val name = label.replace(Regex("\\s*\\*\\s*$"), "").trim()
    return if (name.isEmpty()) message else "$name: $message"
}

/** The errors one per line, clipped to [ERROR_LIMIT]; null when there are none. */
fun errorsText(errors: List<String>): String? =
    if (errors.isEmpty()) null else clip(errors.joinToString("\n"), ERROR_LIMIT)

/**
 * Builds the one-line screen context that heads a report body:
 *
 * ```
 * Dream catalog [dream_catalog] table · Create
 * ```
 *
 * The label is for humans; the key is the literal entity name.
 *
 *  - When the label, ignoring whitespace, equals the key, the key is dropped
 *    ("Catalog Item" already says enough).
 *  - " table" is appended when [table] is set.
 *  - [what] follows after a middle dot.
 */
fun describeScreen(label: String?, known: String, table: Boolean, what: String): String {
    val name = when {
        label == null -> known
        // Case-sensitive: "Catalog Item" matches "CatalogItem", "Dream catalog" does not match
        // "dream_catalog".
        label.replace(Regex("\\s+"), "") == known -> label
        else -> "$label [$known]"
    }
    val kind = if (table) " table" else ""

    return clip("$name$kind · $what", SCREEN_LIMIT)
}

// ─── Bounds ──────────────────────────────────────────────────────────────────
//
// Upper lengths for the stored strings; longer ones are clipped with an ellipsis.
const val SCREEN_LIMIT = 255

// Errors are the one field that can be large by nature.
const val ERROR_LIMIT = 2000

/**
 * A clipped result is exactly limit long: 300 chars at 255 keep 254 plus the ellipsis. Limit must
 * be at least 1.
 */
internal fun clip(text: String, limit: Int): String =
    if (text.length <= limit) text else text.take(limit - 1) + "…"
