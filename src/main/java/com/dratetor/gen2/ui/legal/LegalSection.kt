package com.dratetor.gen2.ui.legal

/** A headed run of prose inside a document. */
data class LegalSection(val heading: String, val blocks: List<LegalBlock>)
