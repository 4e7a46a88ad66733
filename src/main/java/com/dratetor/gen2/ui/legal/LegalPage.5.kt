package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.theme.LocalAppTheme

// Draws the article for one legal document: its group, title, summary and sections.
@Composable
private fun Article(set: LegalSet, current: LegalDocument, onOpen: (String) -> Unit, modifier: Modifier) {
    val tokens = LocalAppTheme.current.tokens
    Column(verticalArrangement = Arrangement.spacedBy(14.dp), modifier = modifier) {
        // uppercase() ignores the device locale, so the group label reads the same everywhere.
        Text(current.group.uppercase(), color = tokens.primaryLight, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(
            current.title,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 38.sp,
            modifier = Modifier.semantics { heading() },
        )
        // Date and version come from the set, so every document in it shows the same line.
        Text(
            "Last updated ${set.date} \u00b7 version ${set.version}",
            color = tokens.textSecondary,
            fontSize = 14.sp,
        )
        Text(current.summary, color = tokens.textSecondary, fontSize = 18.sp, lineHeight = 27.sp)
        // Sections are keyed by heading, so their composed state follows the section, not its
        // position, when sections change.
        current.sections.forEach { section ->
            key(section.heading) {
                // This 18dp padding adds to the column's 14dp spacing, giving 32dp above each
                // section heading.
                Text(
                    section.heading,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 18.dp).semantics { heading() },
                )
                section.blocks.forEach { block -> Block(block, set, onOpen) }
            }
        }
        // The table of contents only appears on the first document of the set.
        if (current.id == set.documents.first().id) Contents(set, onOpen)
        Pager(set, current, onOpen)
    }
}
