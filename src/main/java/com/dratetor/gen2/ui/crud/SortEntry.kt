package com.dratetor.gen2.ui.crud

/** One step of a sort order: a [column] key, descending or not. */
data class SortEntry(val column: String, val descending: Boolean = false)
