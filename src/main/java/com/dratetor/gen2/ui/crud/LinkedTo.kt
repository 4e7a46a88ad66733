package com.dratetor.gen2.ui.crud

/** One link to a parent: the child [field] pointing at [pid]. */
data class LinkedTo(
    val field: String,
    val pid: String,
)
