package com.dratetor.gen2.ui.scout

/** The results, saved, mine, save and delete names Scout uses, kept together in one value. */
data class ScoutDocuments(
    val results: String,
    val saved: String,
    val mine: String,
    val save: String,
    val delete: String,
)
