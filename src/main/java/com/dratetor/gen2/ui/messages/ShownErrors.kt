package com.dratetor.gen2.ui.messages

/**
 * The errors currently displayed on screen, collected so a report can say
 * what the user was looking at.
 *
 * The list is empty by default; a report filed after a success carries no
 * error lines.
 *
 * Entries are keyed by their producer, so removing a producer's key removes
 * its entry. Lines are collapsed on distinct text, so ten equal fields do not
 * print ten lines.
 */
class ShownErrors {
    /**
     * Insertion order is kept, so lines list in the order first shown; distinct keeps each text at
     * its first position.
     */
    private val shown = LinkedHashMap<Any, String>()

    /** What is on screen right now, one line each. */
    fun lines(): List<String> = shown.values.distinct()

    internal fun show(key: Any, text: String) {
        // An existing key keeps its place; only its text changes.
        shown[key] = text
    }

    internal fun hide(key: Any) {
        shown.remove(key)
    }
}
