package com.dratetor.gen2.ui.document

/** A pdf shown in the viewer, with the name it is shown, printed and shared under. */
class ShownPdf(val name: String, val bytes: ByteArray)
