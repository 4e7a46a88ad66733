package com.dratetor.gen2.ui.document

/** A PDF that could not be read. */
internal class PdfUnreadable(message: String) : Exception(message)
