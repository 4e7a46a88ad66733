package com.dratetor.gen2.ui.common

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldLabelPosition
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/**
 * Position for a hint inside a box: a cutout straddling the top border, like a
 * label, kept minimized even when the box is empty.
 */
val hintLabel: TextFieldLabelPosition = TextFieldLabelPosition.Attached(true)

/**
 * Styling for a hint inside a box.
 */
@Composable
fun BoxHint(hint: String) {
    // Dimmed so the hint reads as a placeholder. It is clipped to one line so a long hint is cut
    // at the box edge.
    Text(
        text = hint,
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
        overflow = TextOverflow.Clip,
        maxLines = 1,
    )
}
