package com.dratetor.gen2.ui.crud

import androidx.compose.ui.focus.FocusRequester

/** Requests focus, ignoring any failure. */
internal fun FocusRequester.requestFocusSafely() {
    // Any exception from requestFocus is swallowed, so focus simply stays where it was.
    runCatching { requestFocus() }
}
