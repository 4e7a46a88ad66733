package com.dratetor.gen2.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.platform.CoversPage

/**
 * A yes/no question shown while [open]: [title], the [message] explaining what happens, and
 * two buttons. [confirmLabel] runs [onConfirm]; [dismissLabel], Back and Escape run
 * [onDismiss]. A [destructive] answer is painted in the error colour. While [busy] (the
 * confirmed work is running) both buttons are off and the dialog cannot be dismissed, so the
 * work cannot be sent twice or left behind.
 */
@Composable
fun ConfirmDialog(
    open: Boolean,
    title: String,
    message: String,
    confirmLabel: String,
    dismissLabel: String,
    destructive: Boolean = false,
    busy: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    if (!open) return
    // The same guard for the button, its shortcut and Back, so none of them slips past busy.
    val dismiss = { if (!busy) onDismiss() }
    val confirm = { if (!busy) onConfirm() }
    AppDialog(
        onDismiss = dismiss,
        properties = DialogProperties(dismissOnBackPress = !busy, dismissOnClickOutside = !busy),
    ) {
        CoversPage()
        ShortcutLayer {
            Surface(
                modifier = Modifier.widthIn(min = 280.dp, max = 444.dp),
                shape = AlertDialogDefaults.shape,
                color = AlertDialogDefaults.containerColor,
                tonalElevation = AlertDialogDefaults.TonalElevation,
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(title, style = MaterialTheme.typography.headlineSmall)
                    Text(
                        message,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TextButton(
                            dismiss,
                            Modifier.shortcut(dismiss, enabled = !busy, action = ShortcutAction.CANCEL),
                            enabled = !busy,
                        ) { Text(dismissLabel) }
                        Button(
                            confirm,
                            Modifier.shortcut(confirm, enabled = !busy, action = ShortcutAction.SAVE),
                            enabled = !busy,
                            colors = if (destructive) {
                                ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.error,
                                    contentColor = MaterialTheme.colorScheme.onError,
                                )
                            } else {
                                ButtonDefaults.buttonColors()
                            },
                        ) { Text(confirmLabel) }
                    }
                }
            }
        }
    }
}
