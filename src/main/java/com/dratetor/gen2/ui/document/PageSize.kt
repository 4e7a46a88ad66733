package com.dratetor.gen2.ui.document

/** Page dimensions in PDF points. */
internal data class PageSize(val width: Float, val height: Float)
