/*
 * Defines three date kinds, each with a display label.
 */
package com.dratetor.gen2.ui.daybook

enum class DatedBy(val label: String) {
    DATE("Date"),
    POSTED("Posted"),
    ENTERED("Entered"),
}
