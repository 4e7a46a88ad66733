package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.theme.LocalAppTheme

// Renders a single legal block according to its kind.
@Composable
private fun Block(
    block: LegalBlock,
    set: LegalSet,
    onOpen: (String) -> Unit,
) {
    val tokens = LocalAppTheme.current.tokens
    // Bullets and Steps share Items with different markers. Steps numbers from one, so the third
    // item gets "3.".
    when (block) {
        is LegalBlock.Paragraph ->
            InlineText(block.text, set, onOpen)

        is LegalBlock.Heading ->
            Text(
                block.text,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .padding(top = 6.dp)
                    .semantics { heading() },
            )

        is LegalBlock.Note ->
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = tokens.warning.copy(alpha = 0.12f),
                contentColor = tokens.textPrimary,
                border = BorderStroke(1.dp, tokens.warning.copy(alpha = 0.40f)),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The padding sits inside the Surface, so the tinted fill and border wrap the text
                // with a 16dp side and 12dp top and bottom inset.
                Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    // Note text gets the same set and onOpen as paragraphs, so inline content in
                    // notes is handled the same way.
                    InlineText(block.note(), set, onOpen)
                }
            }

        is LegalBlock.Bullets ->
            Items(block.items.map { "•" to it }, set, onOpen)

        is LegalBlock.Steps ->
            Items(block.items.mapIndexed { index, item -> "${index + 1}." to item }, set, onOpen)

        is LegalBlock.Table ->
            TableBlock(block, set, onOpen)
    }
}

/**
 * Returns the note's text unchanged.
 */
private fun LegalBlock.Note.note(): String = text
