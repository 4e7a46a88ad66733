package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

/**
 * A single-line outlined field whose text is masked, for passwords and keys.
 *
 * [onKeyboard] runs on the keyboard's action key and is handed `moveOn`, which moves focus to the
 * next field; without it the action key just moves on.
 */
@Composable
fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    isError: Boolean = false,
    supportingText: (@Composable () -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    onKeyboard: ((moveOn: () -> Unit) -> Unit)? = null,
) {
    val focusManager = LocalFocusManager.current
    val moveOn = { focusManager.moveFocus(FocusDirection.Next); Unit }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        label = label,
        supportingText = supportingText,
        isError = isError,
        // Masked always: the field never shows what was typed.
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = keyboardOptions,
        keyboardActions = KeyboardActions(onAny = { onKeyboard?.invoke(moveOn) ?: moveOn() }),
        singleLine = true,
    )
}
