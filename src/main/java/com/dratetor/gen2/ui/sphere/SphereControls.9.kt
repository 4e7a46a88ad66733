package com.dratetor.gen2.ui.sphere

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dratetor.gen2.ui.keys.shortcut

/**
 * Action buttons of the details card, laid out in a flow row.
 */
@Composable
private fun FlowRowScope.DetailsActions(
    canExpand: Boolean,
    onExpand: () -> Unit,
    canOpen: Boolean,
    onOpen: () -> Unit,
    node: ViewNode,
) {
    // Each button is gated by its own flag, so the row may show both buttons, one, or none.
    if (canExpand) {
        // A table node is labelled with its name; any other node offers to show its links.
        Button(
            onClick = onExpand,
            modifier = Modifier.shortcut(onExpand),
        ) {
            Text(
                if (node.kind == NodeKind.TABLE) {
                    "Open ${node.text}"
                } else {
                    "Show what it links to"
                },
            )
        }
    }
    if (canOpen) {
        // The outlined style sets this action below the filled expand button when both appear.
        OutlinedButton(
            onClick = onOpen,
            modifier = Modifier.shortcut(onOpen),
        ) {
            Text("Open in viewer")
        }
    }
}
