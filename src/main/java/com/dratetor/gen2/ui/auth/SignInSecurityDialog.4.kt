package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.keys.shortcut
import androidx.compose.foundation.layout.FlowRow

/**
 * Part of the sign-in security dialog: shows the scan step, with the QR code,
 * the typed key, and the code entry with its finish and cancel buttons.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Scan(
    start: AuthenticatorStart,
    busy: Boolean,
    code: String,
    setCode: (String) -> Unit,
    onFinish: () -> Unit,
    onCancel: () -> Unit
) {
    Column(
        Modifier.padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Scan this with your authenticator app, on your own phone. " +
                "Nobody else should scan it: whoever does can make your codes.",
            style = MaterialTheme.typography.bodyMedium
        )
        // QR code on a white, rounded background.
        Box(
            Modifier.background(Color.White, RoundedCornerShape(4.dp)).padding(8.dp), contentAlignment = Alignment.TopStart,
        ) {
            QrCode(
                content = start.uri,
                localizedDescription = "QR code for your authenticator app",
            )
        }

        Text("Or type this key in:", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Four-character groups so it can be read at a glance.
        val grouped = start.secret.chunked(4).joinToString(" ")
        // The screen shows the grouped key, but a screen reader gets the raw secret without
        // spaces. A 10-character secret shows as groups of 4, 4 and 2.
        Text(
            grouped,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.semantics { contentDescription = "Key: ${start.secret}" },
        )

        // The code field and buttons wrap onto further lines when the width is too narrow. FlowRow
        // is why the function opts in to ExperimentalLayoutApi.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            SmallField(
                label = "Code the app shows",
                value = code,
                onValue = setCode,
                digits = true,
            )
            // The button and its keyboard shortcut share one condition, so Finish cannot fire
            // while busy or while the code is blank or only spaces.
            Button(
                onClick = onFinish,
                enabled = !busy && code.isNotBlank(),
                modifier = Modifier.shortcut(key = onFinish, enabled = !busy && code.isNotBlank()),
            ) { Text("Finish") }
            // Cancel has no busy check, so it stays usable while a finish is in progress.
            TextButton(onClick = onCancel) { Text("Cancel") }
        }
    }


}
