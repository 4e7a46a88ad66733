package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.ServerSetting
import com.dratetor.gen2.ui.common.AppDialog

/**
 * The debug dialog behind the wordmark: which server this device talks to. Save stores the typed
 * address; "Use the built-in address" clears the stored one, so [ServerSetting.built] applies again.
 */
@Composable
internal fun ServerSettingDialog(setting: ServerSetting, onClose: () -> Unit) {
    // Starts from the address in use, so a small correction needs no retyping.
    var address by remember(setting) { mutableStateOf(setting.address) }
    AppDialog(onDismiss = onClose) {
        Surface(shape = MaterialTheme.shapes.large, tonalElevation = 6.dp, modifier = Modifier.widthIn(max = 480.dp)) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Server address", style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
                Text(
                    "Built in: ${setting.built}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                OutlinedTextField(
                    value = address,
                    onValueChange = { address = it },
                    label = { Text("Address") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The buttons wrap, so Cancel still shows on a narrow phone.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A blank address clears the setting, the same as the built-in button.
                    Button(onClick = { setting.set(address); onClose() }) { Text("Save") }
                    TextButton(onClick = { setting.set(null); onClose() }) { Text("Use the built-in address") }
                    TextButton(onClick = onClose) { Text("Cancel") }
                }
            }
        }
    }
}
