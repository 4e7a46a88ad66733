/*
 * Draws the navigation drawer: a header row with the app name, a version label and an
 * expand/collapse-all button, a tab strip when there are several tabs, then a lazy list of
 * collapsible sections for the shown tab. Each section lists its screens, any entries nested under
 * each screen, and optionally an expert-mode section of tables. Expansion state is only the `open`
 * list of section names, and every change is reported through onOpen as a whole new list.
 * Selection is read from MenuSelection, and clicks go out through onScreen, onTable and onEntry.
 * Colours, shapes, casing and weights all come from the theme chrome.
 */
package com.dratetor.gen2.ui.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.platform.versionHidden
import com.dratetor.gen2.ui.theme.LocalAppTheme
import java.util.Locale

// Navigation drawer body: the app name row, the tab strip, then the sections
// that belong to the shown tab. Reads the theme chrome for its colours and
// shapes. Stateless — the caller owns every piece of state and does the
// navigating with it.
private const val APP_NAME = "TickTalk"

@Composable
fun MenuDrawer(
    offered: OfferedMenu,
    shownTab: String?,
    onTab: (String) -> Unit,
    open: List<String>,
    onOpen: (List<String>) -> Unit,
    selection: MenuSelection,
    onScreen: (MenuScreen) -> Unit,
    onTable: (EntitySpec) -> Unit,
    modifier: Modifier = Modifier,
    entries: Map<String, List<MenuEntry>> = emptyMap(),
    onEntry: (MenuScreen, MenuEntry) -> Unit = { _, _ -> },
) {
    val chrome = LocalAppTheme.current.chrome
    val sections = offered.sectionsIn(shownTab)
    // With no sections this stays false, so an empty tab shows "Expand all".
    val allOpen = sections.isNotEmpty() && sections.all { it in open }
    // Builds a new list rather than mutating: with open = ["a"], toggling "b" gives ["a", "b"] and
    // toggling "a" gives [].
    fun toggle(name: String) {
        onOpen(if (name in open) open - name else open + name)
    }

    // Texts and icons below inherit chrome.onDrawer; the version label derives its faded colour
    // from it.
    CompositionLocalProvider(LocalContentColor provides chrome.onDrawer) {
        Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(APP_NAME, Modifier.alignByBaseline(),
                fontWeight = if (chrome.appNameBold) FontWeight.ExtraBold else FontWeight.SemiBold,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium)
            // The label keeps its weight even when blank, so the expand button stays pinned to the
            // right edge. Both texts align by baseline despite their different sizes.
            Text(if (versionHidden()) "" else "0.1.0",
                Modifier.padding(start = 6.dp).alignByBaseline().weight(1f),
                color = LocalContentColor.current.copy(alpha = 0.7f),
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall)
            val label = if (allOpen) "Collapse all" else "Expand all"
            // This replaces the whole list rather than merging. Expanding sets it to exactly this
            // tab's sections, and collapsing clears it, so open names from other tabs and
            // "__expert" are dropped either way.
            IconButton(onClick = { onOpen(if (allOpen) emptyList() else sections) },
                modifier = Modifier.size(32.dp)) {
                Icon(
                    imageVector = if (allOpen) ShellIcons.Minus else ShellIcons.Plus,
                    contentDescription = label,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        if (offered.tabs.size > 1) MenuTabs(offered.tabs, shownTab, onTab)

        // weight(1f) gives the list whatever height the header and tabs leave, so only the list
        // scrolls.
        LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(vertical = 4.dp)) {
            for (offeredGroup in offered.groupsIn(shownTab)) {
                val name = offeredGroup.group.name
                // Key prefixes keep section, screen, entry and table keys distinct; LazyColumn
                // rejects duplicate keys. Entry keys also carry the screen name, so the same entry
                // key under two screens does not clash.
                item(key = "section-$name") {
                    MenuSection(offeredGroup.group.label, name, name in open) { toggle(name) }
                }
                if (name in open) {
                    for (screen in offeredGroup.screens) {
                        // Screens with no map entry get no nested rows.
                        val beneath = entries[screen.name].orEmpty()
                        item(key = "screen-${screen.name}") {
                            // While an entry under this screen is selected, the highlight moves to
                            // that entry row; a screen with no entries stays highlighted whenever
                            // its name matches.
                            MenuItem(screen.menuLabel,
                                selection.screen == screen.name && (beneath.isEmpty() || selection.entry == null),
                                onClick = { onScreen(screen) }, key = screen.shortcut)
                        }
                        items(beneath, key = { "entry-${screen.name}-${it.key}" }) { entry ->
                            MenuEntryItem(entry, selection, screen, onEntry)
                        }
                    }
                }
            }
            // The expert section shares the `open` list under the reserved name "__expert", so a
            // group with that name would share its expanded state and its key.
            if (offered.tablesIn(shownTab)) {
                item(key = "section-__expert") {
                    MenuSection("EXPERT MODE", "__expert", "__expert" in open) { toggle("__expert") }
                }
                if ("__expert" in open) {
                    // This is -1 when there are no link tables, and then no "Link tables" item is
                    // emitted. The divider is drawn only when at least one ordinary table comes
                    // before the first link table.
                    val firstLink = offered.tables.indexOfFirst { it.linkTable }
                    offered.tables.forEachIndexed { i, table ->
                        if (i == firstLink) item(key = "links") { Column {
                            if (firstLink > 0) HorizontalDivider(Modifier.padding(vertical = 8.dp),
                                color = chrome.drawerEdge ?: MaterialTheme.colorScheme.outlineVariant)
                            Subheader("Link tables")
                        } }
                        item(key = "table-${table.name}") {
                            MenuItem(table.label,
                                selection.screen == null && selection.entity == table.name,
                                onClick = { onTable(table) })
                        }
                    }
                }
            }
        }
        }
    }
}

@Composable
private fun MenuTabs(tabs: List<MenuTab>, shown: String?, onTab: (String) -> Unit) {
    val chrome = LocalAppTheme.current.chrome
    Column {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            for (tab in tabs) {
                // A null shown tab leaves every tab unselected.
                val selected = tab.name == shown
                // The selected tab gets an indicator bar along its bottom edge.
                Box(
                    Modifier.weight(1f).heightIn(min = 40.dp)
                        .clickable(role = Role.Tab) { onTab(tab.name) }
                        .semantics { stateDescription = if (selected) "selected" else "" },
                    contentAlignment = Alignment.Center,
                ) {
                    // Locale.ROOT keeps the uppercasing the same in every device locale.
                    val s = if (chrome.buttonCaps) tab.label.uppercase(Locale.ROOT) else tab.label
                    Text(s,
                        color = if (selected) MaterialTheme.colorScheme.primary
                            else LocalContentColor.current.copy(alpha = 0.7f),
                        fontWeight = if (chrome.buttonCaps) FontWeight.Medium else FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    if (selected) Box(
                        Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                            .height(3.dp).clip(RoundedCornerShape(3.dp))
                            .background(chrome.tabIndicator),
                    )
                }
            }
        }
        // chrome.drawerEdge is optional, and the theme's outlineVariant is used when it is absent.
        HorizontalDivider(color = chrome.drawerEdge ?: MaterialTheme.colorScheme.outlineVariant)
    }
}

@Composable
private fun MenuSection(label: String, name: String, open: Boolean, onToggle: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 32.dp)
            .background(LocalAppTheme.current.chrome.sectionTint)
            .clickable(onClick = onToggle)
            .semantics { stateDescription = if (open) "expanded" else "collapsed" }
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer is added only alongside an icon, so sections without one start their label
        // flush at the padding.
        if (menuIcon(name) != null) { MenuIcon(name); Spacer(Modifier.width(12.dp)) }
        Text(label, Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
        Icon(
            imageVector = if (open) ShellIcons.ChevronUp else ShellIcons.ChevronDown,
            contentDescription = null, // the row's stateDescription announces the state
            modifier = Modifier.size(20.dp),
        )
    }
}

// A screen or table row in the drawer. Skins with ThemeChrome.pillItems draw
// it as an inset rounded chip.
@Composable
internal fun MenuItem(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    key: Int? = null,
    level: Int = 1,
) {
    val chrome = LocalAppTheme.current.chrome
    val shape = if (chrome.pillItems) RoundedCornerShape(10.dp) else RectangleShape
    // A pill is inset from the drawer edge; otherwise the row stays flush.
    val outer = if (chrome.pillItems) {
        Modifier.padding(horizontal = 8.dp, vertical = 1.dp)
    } else {
        Modifier
    }
    // The inset and the outer padding add up to the same text position in both styles. At level 1,
    // a flush row starts its text 16 + 16 = 32dp in, and a pill starts 8 + 16 = 24dp inside its
    // 8dp outer padding, also 32dp. Each extra level adds 16dp.
    val inset = if (chrome.pillItems) 8.dp else 16.dp
    // Modifier order matters here. The outer padding comes first so a pill's background is visibly
    // inset. The clip precedes the background and the click so both follow the rounded shape. The
    // inner padding comes last so the highlight covers the whole row.
    Box(
        outer
            .fillMaxWidth().heightIn(min = 32.dp)
            .clip(shape)
            .then(
                if (selected) {
                    Modifier.background(chrome.selected)
                } else {
                    Modifier
                },
            )
            .clickable(onClick = onClick)
            .then(if (key != null) Modifier.shortcut(onClick = onClick, key = key) else Modifier)
            .semantics { if (selected) stateDescription = "selected" }
            .padding(start = inset + (16 * level).dp, end = inset),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(label,
            color = if (selected) chrome.onSelected else LocalContentColor.current,
            fontWeight = when {
                // Bold for a selected row takes precedence. Otherwise theme id 4 gets SemiBold,
                // and null falls back to the weight in bodyMedium.
                selected && chrome.selectedBold -> FontWeight.Bold
                LocalAppTheme.current.id == 4 -> FontWeight.SemiBold
                else -> null
            },
            overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun Subheader(text: String) {
    val chrome = LocalAppTheme.current.chrome
    val s = if (chrome.subheaderCaps) text.uppercase(Locale.ROOT) else text
    Text(
        text = s,
        modifier = Modifier.padding(start = 16.dp, top = 10.dp, bottom = 6.dp).semantics { contentDescription = text },
        color = chrome.subheaderColor,
        fontSize = if (chrome.subheaderCaps) 11.sp else 14.sp,
        fontWeight = if (chrome.subheaderCaps) FontWeight.Bold else FontWeight.Medium,
        letterSpacing = if (chrome.subheaderCaps) 0.08.em else 0.em,
    )
}
