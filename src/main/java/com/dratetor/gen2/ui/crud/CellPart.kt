package com.dratetor.gen2.ui.crud

/**
 * One part of a table/grid cell template:
 *  - [Text] — a literal string;
 *  - [Path] — a (possibly dotted) field path;
 *  - [Group] — an aligned block of parts.
 */
sealed interface CellPart {
    val space: Boolean

    /** A literal string. */
    data class Text(val text: String, override val space: Boolean = false) : CellPart

    /** A (possibly dotted) field path. */
    data class Path(val path: String, override val space: Boolean = false) : CellPart

    /** A block of parts, aligned within its column. */
    data class Group(
        val align: Align,
        val parts: List<CellPart>,
        override val space: Boolean = false,
    ) : CellPart
}
