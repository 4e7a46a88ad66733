package com.dratetor.gen2.ui.crud

/** The milliseconds a search term rests before it is used. */
private const val SEARCH_DEBOUNCE_MS = 300L
