package com.dratetor.gen2.ui.crud

import kotlinx.serialization.json.JsonObject

/**
 * Latches which [ColumnSpec.smartHide] columns have revealed themselves, so a column
 * stays visible once it has seen data in the current answer.
 */
class SmartHideLatch {
    private var question: Any? = null
    private val shown = mutableSetOf<String>()

    /**
     * The columns to display: every column without `smartHide`, plus each `smartHide`
     * column once any [rows] carry data for it in this [question]'s answer.
     */
    fun shown(
        context: CellContext,
        columns: List<ColumnSpec>,
        question: Any,
        rows: List<JsonObject>?,
    ): List<ColumnSpec> {
        // With no smartHide column there is nothing to latch, so the list is returned unchanged.
        if (columns.none { it.smartHide }) return columns
        // Null rows leave the latch untouched and reuse the columns already revealed.
        if (rows != null) {
            // A new question starts a fresh latch. For the same question, columns stay revealed
            // even if later rows are blank.
            if (this.question != question) {
                this.question = question
                shown.clear()
            }
            for (col in columns) {
                if (col.smartHide && col.key !in shown &&
                    rows.any { cellText(context, it, col).isNotBlank() }
                ) shown.add(col.key)
            }
        }
        return columns.filterNot { it.smartHide && it.key !in shown }
    }
}
