package com.dratetor.gen2.ui.composite

/** Most link rows one read asks for. */
private const val LINK_SET_CAP = 1000

/**
 * Written as a Long literal: 300 milliseconds.
 */
private const val FILL_DELAY_MS = 300L
