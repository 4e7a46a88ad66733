package com.dratetor.gen2.ui.legal

/** A block of body content inside a section. */
sealed interface LegalBlock {
    data class Paragraph(val text: String) : LegalBlock
    /**
     * Each item is a single String rather than a list of InlinePart fragments, one per bullet.
     */
    data class Bullets(val items: List<String>) : LegalBlock

    /** An ordered (numbered) list. */
    data class Steps(val items: List<String>) : LegalBlock
    data class Note(val text: String) : LegalBlock
    data class Heading(val text: String) : LegalBlock

    /** A table with a [head] row of column titles and body [rows] of cells. */
    data class Table(val head: List<String>, val rows: List<List<String>>) : LegalBlock
}
