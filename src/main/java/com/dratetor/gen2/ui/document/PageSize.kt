package com.dratetor.gen2.ui.document

/** Page dimensions in PDF points. */
data class PageSize(val width: Float, val height: Float)
