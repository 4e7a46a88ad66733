package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut

private fun SignInSecurityDialogConfirm(resume: (Boolean) -> Unit, current: SecurityTask) {
    // Callers must pass a SecurityTask.Confirm; any other task makes this cast throw
    // ClassCastException before resume is called.
    val c = (current as SecurityTask.Confirm).then
    resume(c)
}

@Composable
private fun Muted(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun Field(label: String, value: String, hint: String) {
    Column(modifier = Modifier.padding(bottom = 8.dp)) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(value, style = MaterialTheme.typography.bodyLarge)
        Text(
            hint,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun SmallField(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    secret: Boolean = false,
    digits: Boolean = false,
) {
    val keyboard = KeyboardOptions(
        keyboardType = when {
            // Digits is checked before secret, so a field with both flags gets the numeric
            // password keyboard while still rendering as PasswordField below.
            digits -> KeyboardType.NumberPassword
            secret -> KeyboardType.Password
            else -> KeyboardType.Email
        },
    )
    // Keyed on label, so the semantics lambda is rebuilt only when the label changes and stays the
    // same instance across other recompositions.
    val describe = remember<SemanticsPropertyReceiver.() -> Unit>(label) { { contentDescription = label } }
    val fieldModifier = Modifier
        .semantics(properties = describe)
        .shortcut(role = ShortcutRole.FIELD, consuming = true)
    // Only secret decides the widget; a digits-only field still uses the plain single-line
    // OutlinedTextField.
    if (secret) {
        PasswordField(
            value = value,
            onValue = onValue,
            modifier = fieldModifier,
            label = { Text(label) },
            keyboardOptions = keyboard,
        )
    } else {
        OutlinedTextField(
            value = value,
            onValueChange = onValue,
            modifier = fieldModifier,
            label = { Text(label) },
            singleLine = true,
            keyboardOptions = keyboard,
        )
    }
}
