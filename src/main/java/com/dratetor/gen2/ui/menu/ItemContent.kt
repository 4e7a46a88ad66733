/*
 * Draws menu entries in a lazy list: ItemContent fetches the entry at an index and passes it to
 * MenuEntryItem, which draws a level-two menu item and reports clicks together with the owning
 * screen.
 */
package com.dratetor.gen2.ui.menu

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ItemContent(
    private val items: List<Any?>,
    private val selection: MenuSelection,
    private val screen: MenuScreen,
    private val onEntry: (MenuScreen, MenuEntry) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a MenuEntry; anything else makes this cast throw.
        val entry = items[index] as MenuEntry
        MenuEntryItem(entry, selection, screen, onEntry)
    }
}

/** One [MenuEntry] in the drawer, a level below its screen's item. */
@Composable
internal fun MenuEntryItem(
    entry: MenuEntry,
    selection: MenuSelection,
    screen: MenuScreen,
    onEntry: (MenuScreen, MenuEntry) -> Unit,
) {
    // The item shows as selected only when both the screen name and the entry key match the
    // selection.
    MenuItem(
        label = entry.label,
        selected = selection.screen == screen.name && selection.entry == entry.key,
        onClick = { onEntry(screen, entry) },
        level = 2,
    )
}
