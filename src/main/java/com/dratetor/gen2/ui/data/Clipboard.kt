package com.dratetor.gen2.ui.data

/**
 * Tab-separated clipboard text for the grid's copy and paste.
 *
 * Cells are split by TAB, rows by "\n", "\r" or "\r\n". A double quote may
 * wrap a cell (doubled "" escapes a literal quote), and a quoted cell may hold
 * line breaks.
 */

/** Parse the clipboard text into rows of cells. */
fun parseClipboard(text: String): List<List<String>> {
    val rows = mutableListOf<MutableList<String>>()
    var row = mutableListOf<String>()
    var i = 0
    while (true) {
        val cell: String
        if (i < text.length && text[i] == '"') {
            // Quoted cell: runs to the closing quote; "" is a literal quote.
            val start = i
            var j = i + 1
            val b = StringBuilder()
            var closed = false
            while (j < text.length) {
                if (text[j] == '"') {
                    if (text.getOrNull(j + 1) == '"') {
                        b.append('"')
                        j += 2
                        continue
                    }
                    j += 1
                    closed = true
                    break
                }
                b.append(text[j])
                j += 1
            }
            if (closed && (j >= text.length || isCellEnd(text, j))) {
                cell = b.toString()
                i = j
            } else {
                // Unterminated quote, or text after the closing quote:
                // re-read the cell as unquoted.
                i = start
                val b2 = StringBuilder()
                while (!isCellEnd(text, i)) {
                    b2.append(text[i])
                    i += 1
                }
                cell = b2.toString()
            }
        } else {
            val b = StringBuilder()
            while (!isCellEnd(text, i)) {
                b.append(text[i])
                i += 1
            }
            cell = b.toString()
        }
        row.add(cell)
        when {
            i >= text.length -> {
                rows.add(row)
                break
            }
            text[i] == '\t' -> i += 1
            else -> {
                val line = if (text[i] == '\r' && text.getOrNull(i + 1) == '\n') 2 else 1
                i += line
                rows.add(row)
                row = mutableListOf()
                if (i >= text.length) break
            }
        }
    }
    return rows
}

private fun isCellEnd(text: String, i: Int): Boolean =
    i >= text.length || text[i] == '\t' || text[i] == '\n' || text[i] == '\r'

/**
 * Does a clipboard payload look multi-cell, i.e. does it hold a tab or a line
 * break?
 */
fun isMultiCell(text: String): Boolean =
    text.trimEnd(*charArrayOf()).any { it == '\t' || it == '\n' || it == '\r' }

/**
 * Normalize a header for matching: a regex strip, trim, lower-case, then a
 * regex rewrite to single spaces.
 */
fun headerKey(text: String): String =
    text.replace(Regex(""), "")
        .trim()
        .lowercase()
        .replace(Regex(""), " ")
