package com.dratetor.gen2.ui.crud

/**
 * A null align counts as not right-aligned, and labelAlign affects only the header caption.
 */
data class ColumnSpec(
    val key: String,
    val label: String,
    val sortKey: String? = null,
    val filterKey: String? = null,
    val parts: List<CellPart>? = null,
    val align: Align? = null,
    // Выравнивание только для подписи заголовка.
    val labelAlign: Align? = null,
    val smartHide: Boolean = false,
    val scale: Int? = null
) {
    // true, если данные колонки прижаты к правому краю.
    val alignEnd: Boolean get() = align == Align.RIGHT
}
