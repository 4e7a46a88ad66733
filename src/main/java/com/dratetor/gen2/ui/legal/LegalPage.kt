/*
 * A Compose screen that reads the whole set of legal documents once through an injected
 * LegalLibrary and shows the one named by doc. Below the top bar it shows an error, a spinner, or
 * the loaded set. On a wide window the document list sits beside the article, and on a narrow one
 * a dropdown sits above it. Article turns each section's blocks into text, lists, notes and tables
 * through Block, and every piece of running text goes through InlineText, which builds
 * link-bearing rich text. Nothing here changes the shown document itself: nav entries, links,
 * cards and pager links all call onOpen with a document id, and the caller is expected to pass a
 * new doc back in.
 */
package com.dratetor.gen2.ui.legal

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.auth.AlertTone
import com.dratetor.gen2.ui.auth.AppWordmark
import com.dratetor.gen2.ui.auth.AuthAlert
import com.dratetor.gen2.ui.common.AppMenu
import com.dratetor.gen2.ui.lock.Lights
import com.dratetor.gen2.ui.platform.openHomePage
import com.dratetor.gen2.ui.platform.openWindow
import com.dratetor.gen2.ui.serverUrl
import com.dratetor.gen2.ui.theme.LocalAppTheme
import com.dratetor.gen2.ui.theme.ThemeTokens
import kotlin.Unit
import kotlinx.coroutines.CancellationException
import org.koin.compose.koinInject

/**
 * Width at which the list moves beside the article: 900dp or more gives the Row layout, so a
 * window of 899dp still gets the stacked column.
 */
private val NavBeside = 900.dp

/**
 * The Legal pages screen: one document at a time, with the other documents in a [Nav] beside it on a wide
 * screen or a [DocumentChoice] above it on a narrow one. A [TopBar] above carries the way back.
 *
 * @param doc the key of the document shown.
 * @param onOpen opens another document's page by its key.
 * @param onBack returns to wherever the visitor came from.
 * @param leave the label and the action for leaving the Legal pages.
 */
@Composable
fun LegalPage(
    doc: String?,
    onOpen: (String) -> Unit,
    onBack: (() -> Unit)?,
    leave: Pair<String, () -> Unit>?,
) {
    // The library comes from Koin, and the load effect below is keyed on this instance, so it runs
    // again only if a different instance is injected.
    val library: LegalLibrary = koinInject()
    val tokens = LocalAppTheme.current.tokens
    // One fetch for all documents, remembered across switches and resizes — not re-fetched per document.
    var set by remember { mutableStateOf<LegalSet?>(null) }
    var failed by remember { mutableStateOf(false) }
    // The effect is keyed on library alone, so a change of doc or window width never starts
    // another load.
    LaunchedEffect(library) {
        try {
            set = library.load()
        } catch (thrown: Exception) {
            // CancellationException is itself an Exception, so without this rethrow, leaving the
            // screen mid-load would be caught and recorded as a failure instead of cancelling the
            // coroutine normally.
            if (thrown is CancellationException) throw thrown
            // Any other error leaves set null and raises failed; nothing retries, so the alert
            // stays until the page is rebuilt.
            failed = true
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(tokens.bgDefault),
        contentAlignment = Alignment.TopStart,
    ) {
        // Lights is the first child of the Box, so the scrolling content that follows is drawn
        // over it.
        Lights()
        // BoxWithConstraints supplies maxWidth, and the layout choice is recomputed on every
        // resize without touching the loaded set.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val wide = maxWidth >= NavBeside
            // Each document starts scrolled to the top.
            val page = remember(doc) { ScrollState(0) }
            // The top bar lives inside the scrolled column, so it scrolls away with the document
            // rather than staying pinned.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(page),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TopBar(onBack, leave)
                // Content is centred and capped at 1200dp, with more vertical padding on wide
                // screens (40dp) than narrow ones (24dp).
                Column(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .widthIn(max = 1200.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = if (wide) 40.dp else 24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Copied to a local because a delegated state var cannot be smart-cast; the
                    // branches below rely on loaded being non-null after the null check.
                    val loaded = set
                    // Order matters: failed is checked before the null test, so an error shows
                    // even though set is still null, and only a non-null set reaches the two
                    // layout branches.
                    when {
                        failed -> AuthAlert(
                            "The Legal pages could not be loaded. Reload the page to try again.",
                            tone = AlertTone.ERROR,
                        )
                        loaded == null -> Box(
                            Modifier.fillMaxWidth().padding(48.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(
                                Modifier.semantics { contentDescription = "Reading the Legal pages" },
                            )
                        }
                        // Side by side at desktop width; one stacked column (page choice above its article) below it.
                        wide -> Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(48.dp)) {
                            // The shown document's id is what Nav compares against to highlight
                            // one entry.
                            val active = loaded.shown(doc).id
                            Nav(loaded, active, onOpen, Modifier.width(260.dp))
                            // The article takes whatever width the fixed 260dp nav and the 48dp
                            // gap leave: at the 1200dp cap minus 32dp padding, 1168 − 260 − 48
                            // gives 860dp.
                            Article(loaded, loaded.shown(doc), onOpen, Modifier.weight(1f))
                        }
                        else -> Column(verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.Start) {
                            // The narrow layout replaces the side list with a dropdown holding the
                            // same groups and documents, placed above a full-width article.
                            DocumentChoice(loaded, loaded.shown(doc), onOpen)
                            Article(loaded, loaded.shown(doc), onOpen, Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
}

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
        // weight(1f, fill = false) lets the wordmark shrink when space is short, without
        // stretching to push the buttons, so Back and the leave label keep their room on the
        // right.
        AppWordmark(
            Modifier.weight(1f, fill = false).clickable(
                onClickLabel = "Open the home page",
                role = Role.Button,
                onClick = { openHomePage(serverUrl("")) },
            ),
            fontSize = 21,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each button appears only when its callback is given, so with both null the bar shows
            // just the wordmark.
            if (onBack != null) {
                TextButton(onClick = onBack) { Text("Back", color = t.primaryLight) }
            }
            if (leave != null) {
                // leave carries its own label, so the caller decides the wording of the leave
                // button.
                val (label, cb) = leave
                TextButton(onClick = cb) { Text(label, color = t.primaryLight) }
            }
        }
    }
    // The divider is emitted after the Row, into the caller's column, so it spans the full width
    // beneath the bar.
    HorizontalDivider(color = t.divider)
}

/** Navigation list of the legal documents, grouped, with the open document highlighted. */
@Composable
private fun Nav(
    set: LegalSet,
    current: String?,
    onOpen: (String) -> Unit,
    modifier: Modifier,
) {
    val tokens = LocalAppTheme.current.tokens
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Legal", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
        // Groups are drawn in the order set.groups gives them, each with its documents from
        // inGroup.
        set.groups.forEach { group ->
            Text(
                group.uppercase(),
                color = tokens.textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
            )
            set.inGroup(group).forEach { doc ->
                val active = doc.id == current
                Text(
                    doc.title,
                    color = if (active) tokens.primaryLight else tokens.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(
                                if (active) tokens.primary.copy(alpha = 0.14f) else tokens.bgDefault.copy(alpha = 0f),
                                RoundedCornerShape(8.dp),
                            ).clickable(role = Role.Button) { onOpen(doc.id) }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
    }
}

// Document picker: a button that opens a menu of legal documents grouped by section.
@Composable
private fun DocumentChoice(
    set: LegalSet,
    current: LegalDocument,
    onOpen: (String) -> Unit,
) {
    val tokens = LocalAppTheme.current.tokens
    // Whether the menu is open is local to this picker and is not remembered by the page.
    var open by remember { mutableStateOf(false) }
    Box {
        // The description prefixes the current title with "Document:", so screen readers announce
        // what the button picks.
        OutlinedButton(
            onClick = { open = true },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "Document: ${current.title}" },
        ) {
            Text(
                current.title,
                modifier = Modifier.weight(1f),
                color = tokens.textPrimary,
            )
            Text("▾", color = tokens.textSecondary)
        }
        // Picking an item closes the menu before calling onOpen, so the menu does not stay open
        // while the new document is shown.
        AppMenu(expanded = open, onDismissRequest = { open = false }) {
            set.groups.forEach { group ->
                Text(
                    group,
                    color = tokens.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
                set.inGroup(group).forEach { doc ->
                    DropdownMenuItem(
                        text = { Text(doc.title) },
                        onClick = {
                            open = false
                            onOpen(doc.id)
                        },
                    )
                }
            }
        }
    }
}

// Draws the article for one legal document: its group, title, summary and sections.
@Composable
private fun Article(set: LegalSet, current: LegalDocument, onOpen: (String) -> Unit, modifier: Modifier) {
    val tokens = LocalAppTheme.current.tokens
    Column(verticalArrangement = Arrangement.spacedBy(14.dp), modifier = modifier) {
        // Group label, title and summary come from the document itself, while the date and version
        // below come from the set.
        Text(current.group.uppercase(), color = tokens.primaryLight, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(
            current.title,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 38.sp,
            modifier = Modifier.semantics { heading() },
        )
        // Date and version belong to the whole set, so every document shows the same line.
        Text(
            "Last updated ${set.date} \u00b7 version ${set.version}",
            color = tokens.textSecondary,
            fontSize = 14.sp,
        )
        Text(current.summary, color = tokens.textSecondary, fontSize = 18.sp, lineHeight = 27.sp)
        current.sections.forEach { section ->
            key(section.heading) {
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
        // Every article ends with the pager, including the first one, which also shows Contents
        // above it.
        Pager(set, current, onOpen)
    }
}

// Renders a single legal block according to its kind.
@Composable
private fun Block(
    block: LegalBlock,
    set: LegalSet,
    onOpen: (String) -> Unit,
) {
    val tokens = LocalAppTheme.current.tokens
    // Each block kind maps to exactly one branch, and every text-bearing branch except Heading
    // renders through InlineText, so links work in paragraphs, notes, list items and table cells.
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
                Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    // The note goes through the same inline parsing as paragraphs, so links inside
                    // a note stay clickable.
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
 * Returns the note's text unchanged; it is what the Note branch hands to InlineText.
 */
private fun LegalBlock.Note.note(): String = text

// A list of items, each drawn as a marker followed by its inline text
@Composable
private fun Items(items: List<Pair<String, String>>, set: LegalSet, onOpen: (String) -> Unit) {
    val t = LocalAppTheme.current.tokens
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items.forEach { (mark, item) ->
            Row(verticalAlignment = Alignment.Top) {
                // The marker column is a fixed 28dp, with 8dp of start padding, so one- and
                // two-digit step numbers keep the item texts aligned.
                Text(text = mark, color = t.textSecondary,
                    modifier = Modifier.width(28.dp).padding(start = 8.dp))
                // weight(1f) gives the item text all the width left after the marker, so long
                // items wrap beside the marker instead of under it.
                Box(modifier = Modifier.weight(1f)) { InlineText(item, set, onOpen) }
            }
        }
    }
}

// Contents section of the legal page: lists the documents by group (all but
// the first), each group as a wrapping row of clickable cards.
@Composable
private fun Contents(set: LegalSet, onOpen: (String) -> Unit) {
    val tokens = LocalAppTheme.current.tokens
    Text("All documents", fontWeight = FontWeight.Bold, fontSize = 22.sp, modifier = Modifier.padding(top = 18.dp).semantics { heading() })
    // drop(1) skips the whole first group, not just the first document: with groups A, B and C,
    // only B and C get card rows.
    set.groups.drop(1).forEach { g ->
        Text(g, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, modifier = Modifier.padding(top = 6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            set.inGroup(g).forEach { d ->
                Surface(modifier = Modifier.widthIn(max = 340.dp).clickable(role = Role.Button) { onOpen(d.id) }, shape = RoundedCornerShape(12.dp), color = tokens.bgPaper.copy(alpha = 0.6f), contentColor = tokens.textPrimary, border = BorderStroke(1.dp, tokens.divider)) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(d.title, fontWeight = FontWeight.SemiBold)
                        // Card summaries go through plainText with the set rather than InlineText,
                        // so each card shows a single plain Text inside its clickable surface.
                        Text(plainText(d.summary, set), color = tokens.textSecondary, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}

// Row of links to the documents before and after the current one in the set.
@Composable
private fun Pager(set: LegalSet, current: LegalDocument, onOpen: (String) -> Unit) {
    val docs = set.documents
    // indexOf finds current by equality. With three documents, index 0 gives no previous and the
    // second as next, and index 2 gives the second as previous and no next. If current is not in
    // the list, index −1 yields no previous and the first document as next.
    val currentIndex = docs.indexOf(current)
    val prev = docs.getOrNull(currentIndex - 1)
    val next = docs.getOrNull(currentIndex + 1)
    val t = LocalAppTheme.current.tokens

    HorizontalDivider(modifier = Modifier.padding(top = 18.dp), color = t.divider)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        if (prev != null) {
            // Previous is left-aligned and Next right-aligned, matching their ends of the
            // SpaceBetween row.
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
 * Each pager link is a tappable caption-and-title pair, capped at 320dp wide. Because padding
 * follows clickable, the tap area includes the 8dp padding.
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
            .clickable(role = Role.Button) { onOpen(target.id) }
            .padding(8.dp),
        horizontalAlignment = align,
    ) {
        Text(caption, color = t.textSecondary, fontSize = 12.sp)
        Text(target.title, color = t.primaryLight, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Renders one string of inline markup as rich text. The annotated string is rebuilt only when
 * text, set or tokens change. Line height scales with size: 16 gives 25.6sp, and 14 gives 22.4sp.
 */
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
    val annotated = remember(text, set, tokens) {
        buildAnnotatedString { appendParts(inlineParts(text), set, onOpen, linkStyle) }
    }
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
    // Parts are appended in order. Bold recurses into its own parts, so links nested inside bold
    // text still become links, and they keep the bold style.
    for (part in parts) {
        when (part) {
            is InlinePart.Plain -> append(part.text)
            is InlinePart.Bold -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                appendParts(part.parts, set, onOpen, linkStyle)
            }
            is InlinePart.Document -> withLink(LinkAnnotation.Clickable(part.id, linkStyle) { onOpen(part.id) }) {
                // The link text falls back in order: the part's own label, then the title of the
                // document found by that id, then the bare id. So an unlabelled link to an unknown
                // id shows the id itself.
                append(part.label ?: set.find(part.id)?.title ?: part.id)
            }
            is InlinePart.External -> withLink(LinkAnnotation.Clickable(part.url, linkStyle) { openWindow(part.url) }) {
                append(part.text)
            }
            // Email has no payload of its own; both the address shown and the mailto target come
            // from set.email.
            InlinePart.Email -> withLink(
                LinkAnnotation.Clickable("mailto", linkStyle) { openWindow("mailto:${set.email}") }
            ) {
                append(set.email)
            }
        }
    }
}

// Draws a legal table inside a BoxWithConstraints and passes the theme tokens and
// header state to TableBlockContent, which lays the table out.
@Composable
private fun TableBlock(
    table: LegalBlock.Table,
    set: LegalSet,
    onOpen: (String) -> Unit,
) {
    val tokens = LocalAppTheme.current.tokens
    // A header counts only if at least one cell has text; a head made up entirely of empty strings
    // is treated as no header.
    val hasHead = table.head.any { it.isNotEmpty() }

    // The full-width box lets TableBlockContent lay columns out against the available width through
    // its scope.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        TableBlockContent(
            tokens = tokens,
            labelled = hasHead,
            table = table,
            set = set,
            onOpen = onOpen,
        )
    }

}

// Table block inside a width-aware box: a header row when labelled, then the body rows,
// stacked into label/value columns when narrower than 560dp.
// ── Table ─────────────────────────────────────────────────────────────────────

@Composable
private fun BoxWithConstraintsScope.TableBlockContent(
    tokens: ThemeTokens,
    labelled: Boolean,
    table: LegalBlock.Table,
    set: LegalSet,
    onOpen: (String) -> Unit,
) {
    // Below 560dp each row is stacked vertically; at 560dp or more, rows are laid out as
    // equal-width columns.
    val isNarrow = maxWidth < 560.dp
    val tableBg = tokens.bgPaper.copy(alpha = 0.5f)
    val borderStroke = BorderStroke(1.dp, tokens.divider)
    val cellShape = RoundedCornerShape(10.dp)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = cellShape,
        color = tableBg,
        border = borderStroke,
    ) {
        Column {
            // The header row appears only in the wide layout. In the narrow layout, header text is
            // instead repeated as a caption above each value.
            if (labelled && !isNarrow) {
                // The header uses the same padding and cell modifiers as the body rows, so header
                // and body columns line up when they have the same cell count.
                Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                    table.head.forEach { cell ->
                        Text(
                            cell,
                            modifier      = Modifier.weight(1f).padding(end = 12.dp),
                            fontSize      = 14.sp,
                            fontWeight    = FontWeight.SemiBold,
                        )
                    }
                }
            }

            table.rows.forEachIndexed { i, row ->
                if (i > 0 || (labelled && !isNarrow)) {
                    HorizontalDivider(color = tokens.divider)
                }
                if (isNarrow) {
                    Column(
                        Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // In the stacked form the first cell becomes a bold label, and each later
                        // cell is shown as a value.
                        row.forEachIndexed { c, cell ->
                            if (c == 0) {
                                Box {
                                    InlineText(cell, set, onOpen, bold = true)
                                }
                            } else {
                                // getOrNull covers rows with more cells than the head: those extra
                                // values get no caption, and neither do values under an empty
                                // header cell.
                                table.head.getOrNull(c)?.takeIf { it.isNotEmpty() }?.let {
                                    Text(it, fontSize = 12.sp, color = tokens.textSecondary)
                                }
                                InlineText(cell, set, onOpen, size = 14)
                            }
                        }
                    }
                } else {
                    Row(
                        Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    ) {
                        // Every cell gets an equal share of the row width, whatever its content.
                        // Only the first cell is bold, so it reads as the row's label.
                        row.forEachIndexed { c, cell ->
                            Box(Modifier.weight(1f).padding(end = 12.dp)) {
                                InlineText(cell, set, onOpen, bold = (c == 0), size = 14)
                            }
                        }
                    }
                }
            }
        }
    }
}
