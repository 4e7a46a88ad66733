package com.dratetor.gen2.ui.scout

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * One pager step drawn as a [symbol] (« ‹ › »); [contentDescription] names it for readers and
 * tests, since the symbol alone says little.
 */
@Composable
fun PageButton(contentDescription: String, symbol: String, enabled: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick, enabled = enabled, modifier = Modifier.semantics { this.contentDescription = contentDescription }) {
        Text(symbol, style = MaterialTheme.typography.titleMedium)
    }
}
