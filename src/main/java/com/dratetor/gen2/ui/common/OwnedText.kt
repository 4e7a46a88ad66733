package com.dratetor.gen2.ui.common

import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/**
 * Keeps a `TextFieldState` together with the [InputTransformation] applied to it, so the
 * field and its input handling stay a single value instead of two places that could diverge.
 */
internal class OwnedText(
    val state: TextFieldState,
    val input: InputTransformation,
)

/**
 * A text box whose text belongs to the caller's [value]: a new value replaces what the box
 * shows, and every edit the user makes is handed to [onContent] (the latest one passed), so
 * the caller decides what the box holds next.
 */
@Composable
internal fun rememberOwnedText(value: String, onContent: (String) -> Unit): OwnedText {
    val latest = rememberUpdatedState(onContent)
    val owned = remember {
        OwnedText(
            state = TextFieldState(value),
            // Runs on user edits only; setting the text from value below does not pass through it.
            input = InputTransformation { latest.value(asCharSequence().toString()) },
        )
    }
    // Keyed on value: an edit the caller ignores stays on screen until the value itself changes.
    LaunchedEffect(value) {
        if (owned.state.text.toString() != value) owned.state.setTextAndPlaceCursorAtEnd(value)
    }
    return owned
}
