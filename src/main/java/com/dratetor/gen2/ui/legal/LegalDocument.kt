package com.dratetor.gen2.ui.legal

/** Catalog entry for a single legal document. */
data class LegalDocument(
    val id: String,
    val title: String,
    val group: String,
    val summary: String,
    val sections: List<LegalSection>,
)
