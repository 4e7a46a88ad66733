package com.dratetor.gen2.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * The app's one modal window. Every dialog goes through here so they all share one
 * platform window type; the content draws its own surface, covers the page and opens its
 * own shortcut layer. [onDismiss] runs on Back or a click outside, as [properties] allow.
 */
@Composable
fun AppDialog(
    onDismiss: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss, properties = properties, content = content)
}
