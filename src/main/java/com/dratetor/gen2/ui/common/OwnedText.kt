package com.dratetor.gen2.ui.common

import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldState

/**
 * Keeps a `TextFieldState` together with the [InputTransformation] applied to it, so the
 * field and its input handling stay a single value instead of two places that could diverge.
 */
internal class OwnedText(
    val state: TextFieldState,
    val input: InputTransformation,
)
