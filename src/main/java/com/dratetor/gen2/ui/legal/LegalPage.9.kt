package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.theme.LocalAppTheme

// Row of links to the documents before and after the current one in the set.
@Composable
private fun Pager(set: LegalSet, current: LegalDocument, onOpen: (String) -> Unit) {
    val docs = set.documents
    // indexOf matches the first equal entry; if current is absent it returns -1, so there is no
    // Previous link and Next points to the first document.
    val currentIndex = docs.indexOf(current)
    // getOrNull returns null at either end of the list, which hides that link instead of throwing.
    val prev = docs.getOrNull(currentIndex - 1)
    val next = docs.getOrNull(currentIndex + 1)
    val t = LocalAppTheme.current.tokens

    HorizontalDivider(modifier = Modifier.padding(top = 18.dp), color = t.divider)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        if (prev != null) {
            PagerLink(caption = "Previous", target = prev, onOpen = onOpen, align = Alignment.Start)
        } else {
            // Placeholder so the "Next" link stays at the end of the row.
            Spacer(Modifier.width(1.dp))
        }
        if (next != null) {
            PagerLink(caption = "Next", target = next, onOpen = onOpen, align = Alignment.End)
        }
    }
}

/**
 * Two-line link showing a caption over the target title, aligned toward its own end of the row.
 */
@Composable
private fun PagerLink(
    caption: String,
    target: LegalDocument,
    onOpen: (String) -> Unit,
    align: Alignment.Horizontal,
) {
    val t = LocalAppTheme.current.tokens
    Column(
        modifier = Modifier
            .widthIn(max = 320.dp)
            .clickable(role = Role.Button) { onOpen(target.slug) }
            .padding(8.dp),
        horizontalAlignment = align,
    ) {
        Text(caption, color = t.textSecondary, fontSize = 12.sp)
        Text(target.title, color = t.primaryLight, fontWeight = FontWeight.SemiBold)
    }
}
