package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.messages.ShownError
import com.dratetor.gen2.ui.theme.LocalAppTheme

/**
 * A boxed message inside a screen or dialog, tinted and marked by its [kind]: the theme's
 * info, warning, error or success colour. With [onDismiss] it carries a close button that
 * runs it; without, it stays until its owner drops it.
 */
@Composable
fun Alert(
    text: String,
    kind: AlertKind,
    onDismiss: (() -> Unit)? = null,
) {
    val tokens = LocalAppTheme.current.tokens
    val accent = when (kind) {
        AlertKind.INFO -> tokens.info
        AlertKind.WARNING -> tokens.warning
        AlertKind.ERROR -> tokens.error
        AlertKind.SUCCESS -> tokens.success
    }
    // An error on screen joins the screen's shown errors, so a feedback report carries it.
    if (kind == AlertKind.ERROR) ShownError(text)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            // Read out when it appears or changes; an error interrupts, the others wait.
            .semantics {
                liveRegion = if (kind == AlertKind.ERROR) LiveRegionMode.Assertive else LiveRegionMode.Polite
            },
        shape = MaterialTheme.shapes.small,
        // A light wash of the accent over the page's paper keeps the text colour readable on
        // every theme.
        color = accent.copy(alpha = 0.12f).compositeOver(tokens.bgPaper),
        contentColor = tokens.textPrimary,
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = if (onDismiss == null) 12.dp else 0.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = when (kind) {
                    AlertKind.INFO -> Icons.Outlined.Info
                    AlertKind.WARNING -> Icons.Outlined.WarningAmber
                    AlertKind.ERROR -> Icons.Outlined.ErrorOutline
                    AlertKind.SUCCESS -> Icons.Outlined.CheckCircle
                },
                contentDescription = kind.name.lowercase(),
                tint = accent,
                modifier = Modifier.size(20.dp),
            )
            Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            if (onDismiss != null) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Filled.Close, contentDescription = "Dismiss", modifier = Modifier.size(18.dp))
                }
            }
        }
    }
}
