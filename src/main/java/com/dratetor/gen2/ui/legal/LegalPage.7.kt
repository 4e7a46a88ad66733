package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.theme.localAppTheme

// A list of items, each drawn as a marker followed by its inline text
@Composable
private fun Items(items: List<Pair<String, String>>, set: LegalSet, onOpen: (String) -> Unit) {
    val t = localAppTheme.current.tokens
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items.forEach { (mark, item) ->
            Row(verticalAlignment = Alignment.Top) {
                // A fixed 28dp width, 8dp of it padding, starts every item's text at the same
                // offset whatever the marker's length.
                Text(text = mark, color = t.textSecondary,
                    modifier = Modifier.width(28.dp).padding(start = 8.dp))
                // The weight gives the text all width left after the marker, so long items wrap
                // beside it rather than overflowing the row.
                Box(modifier = Modifier.weight(1f)) { InlineText(item, set, onOpen) }
            }
        }
    }
}
