package com.dratetor.gen2.ui.legal

/** One fragment of inline rich text. */
sealed interface InlinePart {
    data class Plain(val text: String) : InlinePart
    /**
     * Holds fragments instead of text, so bold can wrap links, document references or further
     * nested bold.
     */
    data class Bold(val parts: List<InlinePart>) : InlinePart

    /** Link with visible [text] pointing at [url]. */
    data class External(val text: String, val url: String) : InlinePart

    /** Reference to another document by its [LegalDocument.id], with an optional [label]. */
    data class Document(val id: String, val label: String?) : InlinePart

    /** Inline e-mail address reference. */
    data object Email : InlinePart
}
