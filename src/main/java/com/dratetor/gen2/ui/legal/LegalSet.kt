package com.dratetor.gen2.ui.legal

/** A versioned bundle of the app's legal pages. */
data class LegalSet(
    val version: String,
    val date: String,
    val email: String,
    val groups: List<String>,
    val documents: List<LegalDocument>,
) {

    /**
     * An unmatched id gives null; shown falls back to the first and needs a non-empty list.
     */
    fun find(id: String?): LegalDocument? = documents.firstOrNull { it.id == id }

    fun inGroup(group: String): List<LegalDocument> = documents.filter { it.group == group }

    /** The document [id], falling back to the first. */
    fun shown(id: String?): LegalDocument = find(id) ?: documents.first()
}
