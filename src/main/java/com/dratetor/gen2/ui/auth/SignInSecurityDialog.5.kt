package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.keys.shortcut

// Email change: first the new address and the password, then, once a code was sent,
// the code from the new address.
@Composable
private fun EmailChange(
    task: SecurityTask.Email,
    busy: Boolean,
    code: String,
    setCode: (String) -> Unit,
    onSend: (address: String, password: String) -> Unit,
    onFinish: () -> Unit,
    onCancel: () -> Unit
) {
    // Keyed on task, so a new task discards local edits and reseeds both fields from the values
    // the task carries.
    var address by remember(task) { mutableStateOf(task.address) }
    var password by remember(task) { mutableStateOf(task.password) }
    val sentTo = task.codeSentTo
    // Once a code has been sent, only the code step is shown and the return skips the address
    // form.
    if (sentTo != null) {
        Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(sentTo, style = MaterialTheme.typography.bodyMedium)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                itemVerticalAlignment = Alignment.CenterVertically
            ) {
                SmallField("Code from the new address", code, setCode, digits = true)
                val canFinish = !busy && code.isNotBlank()
                // The button and its shortcut share one enabled flag, so the key cannot finish
                // while busy or with a blank code.
                Button(onFinish, Modifier.shortcut(onFinish, enabled = canFinish), enabled = canFinish) {
                    Text("Change email")
                }
                TextButton(onCancel) { Text("Cancel") }
            }
        }
        return
    }
    Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SmallField("New email address", address, { address = it })
        SmallField("Your password", password, { password = it }, true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The address must have non-space text, but the password only needs one character, so
            // a password of spaces is sent unchanged.
            val canSend = !busy && address.isNotBlank() && password.isNotEmpty()
            val send = { onSend(address, password) }
            Button(send, Modifier.shortcut(send, enabled = canSend), enabled = canSend) {
                Text("Send verification code")
            }
            TextButton(onCancel) { Text("Cancel") }
        }
    }
}
