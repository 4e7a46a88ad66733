package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.auth.AppWordmark
import com.dratetor.gen2.ui.platform.openHomePage
import com.dratetor.gen2.ui.serverUrl
import com.dratetor.gen2.ui.theme.LocalAppTheme

// ── Chrome ──────────────────────────────────────────────────────────────────

/** Top bar with the wordmark (opens the home page), optional back and leave buttons, and a divider. */
@Composable
private fun TopBar(
    onBack: (() -> Unit)?,
    leave: Pair<String, () -> Unit>?,
) {
    val t = LocalAppTheme.current.tokens
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight without fill lets the wordmark shrink on narrow screens, so the buttons keep
        // their width, but it never stretches the clickable area across the empty space.
        AppWordmark(
            Modifier.weight(1f, fill = false).clickable(
                onClickLabel = "Open the home page",
                role = Role.Button,
                onClick = { openHomePage(serverUrl("")) },
            ),
            fontSizeSp = 21,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each button appears only when its argument is non-null. With both null, the inner
            // row is empty and only the wordmark shows.
            if (onBack != null) {
                TextButton(onClick = onBack) { Text("Back", color = t.primaryLight) }
            }
            if (leave != null) {
                // The pair supplies the button label and its click handler.
                val (label, cb) = leave
                TextButton(onClick = cb) { Text(label, color = t.primaryLight) }
            }
        }
    }
    HorizontalDivider(color = t.divider)
}
