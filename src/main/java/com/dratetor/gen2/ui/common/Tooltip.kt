/*
 * Wraps any composable with a hover tooltip: a Box listens to pointer events on the content and
 * flips a remembered flag. While that flag is set, a Popup placed by BelowAnchor draws the text on
 * a translucent inverse-colored surface.
 */
package com.dratetor.gen2.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.dratetor.gen2.ui.platform.CoversPage

// Shows `text` in a popup 8.dp below the content while the pointer hovers it;
// leaving or pressing hides it again.
@Composable
fun Tooltip(text: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Starts hidden and survives recomposition, so only pointer events change it.
    var shown by remember { mutableStateOf(false) }
    Box(
        modifier = modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    when (awaitPointerEvent().type) {
                        PointerEventType.Enter -> shown = true
                        // After a press the tooltip stays hidden until the pointer leaves and
                        // enters again, since only Enter shows it.
                        PointerEventType.Exit, PointerEventType.Press -> shown = false
                    }
                }
            }
        },
    ) {
        content()
        if (shown) {
            // Keeps the tooltip text out of any surrounding text selection.
            DisableSelection {
                // Remembered so the Popup keeps the same position provider across recompositions.
                val position = remember { BelowAnchor(8) }
                Popup(popupPositionProvider = position) {
                    CoversPage()
                    Surface(
                        shape = MaterialTheme.shapes.extraSmall,
                        color = MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.92f),
                    ) {
                        Text(
                            text = text,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.inverseOnSurface,
                            modifier = Modifier.widthIn(max = 300.dp).padding(horizontal = 8.dp, vertical = 4.dp),
                        )
                    }
                }
            }
        }
    }
}
