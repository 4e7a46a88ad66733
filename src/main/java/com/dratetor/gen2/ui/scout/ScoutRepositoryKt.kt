@file:JvmName("ScoutRepositoryKt")

package com.dratetor.gen2.ui.scout

import com.dratetor.gen2.ui.format.formatMoney

/** The display text of one result cell. */
fun formatCell(value: String?, column: ScoutResultColumn, catalogue: ScoutCatalogue, table: String): String {
    // A null cell shows as blank.
    if (value == null) return ""
    return when (column.kind) {
        ScoutValueKind.ENUM -> {
            // Resolve a code to its label, from the table the column is
            // on. An aggregate carries a MIN:/MAX: wrapper the
            // catalogue does not know; strip nothing else.
            val path = column.key.substringBefore('@').replace(Regex("^(MIN|MAX):"), "")
            val linkPath = path.split('.').dropLast(1).joinToString(".")
            // An unknown column or code shows the raw value.
            catalogue.columns(table, linkPath).firstOrNull { it.path == path }
                ?.options?.firstOrNull { it.value == value }?.label
                ?: value
        }
        ScoutValueKind.BOOLEAN -> when (value) {
            "true" -> "Yes"
            "false" -> "No"
            else -> value
        }

        // "YYYY-MM-DDThh:mm:ss" shows as "YYYY-MM-DD hh:mm", dropping seconds and any zone suffix.
        ScoutValueKind.DATETIME ->
            value.replace('T', ' ').take(16)

        // Non-numeric text passes through unformatted rather than failing.
        ScoutValueKind.INTEGER ->
            if (value.toDoubleOrNull() != null) formatMoney(value, scale = 0) else value
        ScoutValueKind.DECIMAL ->
            if (value.toDoubleOrNull() != null) formatMoney(value, scale = 2) else value

        else ->
            value
    }
}

/** Whether this column carries a number, and so right-aligns. */
fun ScoutResultColumn.numeric(): Boolean =
    kind == ScoutValueKind.INTEGER || kind == ScoutValueKind.DECIMAL
