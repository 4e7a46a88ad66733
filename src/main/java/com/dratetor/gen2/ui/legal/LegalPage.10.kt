package com.dratetor.gen2.ui.legal

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.platform.openWindow
import com.dratetor.gen2.ui.theme.LocalAppTheme

@Composable
private fun InlineText(
    text: String,
    set: LegalSet,
    onOpen: (String) -> Unit,
    bold: Boolean = false,
    size: Int = 16,
) {
    val tokens = LocalAppTheme.current.tokens
    val linkStyle = TextLinkStyles(SpanStyle(color = tokens.primaryLight, fontWeight = FontWeight.SemiBold))
    // The link style depends only on theme tokens, so keying on tokens rebuilds the cached string
    // when the theme changes.
    val annotated = remember(text, set, tokens) {
        buildAnnotatedString { appendParts(inlineParts(text), set, onOpen, linkStyle) }
    }
    // Line height is 1.6 times the size, e.g. 16 gives 25.6sp.
    Text(
        annotated,
        fontSize = size.sp,
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        lineHeight = (size * 1.6).sp,
    )
}

// Appends the parts as rich text; document, external and e-mail parts become clickable links.
private fun AnnotatedString.Builder.appendParts(
    parts: List<InlinePart>,
    set: LegalSet,
    onOpen: (String) -> Unit,
    linkStyle: TextLinkStyles,
) {
    for (part in parts) {
        when (part) {
            is InlinePart.Plain -> append(part.text)
            is InlinePart.Bold -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                // Recursing lets bold runs hold links, which keep both the bold and the link
                // style.
                appendParts(part.parts, set, onOpen, linkStyle)
            }
            is InlinePart.Document -> withLink(LinkAnnotation.Clickable(part.id, linkStyle) { onOpen(part.id) }) {
                // Link text falls back in order: the explicit label, then the document's title
                // from the set, then the raw id.
                append(part.label ?: set.find(part.id)?.title ?: part.id)
            }
            is InlinePart.External -> withLink(LinkAnnotation.Clickable(part.url, linkStyle) { openWindow(part.url) }) {
                append(part.text)
            }
            // Email carries no address of its own; the set's email supplies both the shown text
            // and the mailto target.
            InlinePart.Email -> withLink(
                LinkAnnotation.Clickable("mailto", linkStyle) { openWindow("mailto:${set.email}") }
            ) {
                append(set.email)
            }
        }
    }
}
