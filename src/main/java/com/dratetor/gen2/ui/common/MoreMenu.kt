/*
 * Renders an overflow menu: a button that opens a dropdown of plain rows and collapsible groups,
 * built from a list of MoreItem. The list is filtered first. After that, two remembered states
 * drive the view: whether the dropdown is expanded, and which group label is open. Tapping a group
 * row toggles that label, so at most one group shows its summary and children at a time. Tapping a
 * plain row or a child goes through run, which collapses everything before calling the item's
 * action.
 */
package com.dratetor.gen2.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.platform.CoversPage

/** Maximum height of a menu row. */
val MENU_ROW = 36.dp

/**
 * Kept as top-level values, so the same lambda instance is passed on every call instead of a new
 * one per composition.
 */
private val moreMenuButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.MoreHoriz, null, Modifier.size(24.dp))
}
private val moreMenuSelectedIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Check, null, Modifier.size(18.dp))
}

/**
 * Overflow menu behind a "More" button.
 *
 * Submenus are **accordion** style: tapping a parent toggles its group
 * open/closed. Children are set apart by indentation. The parent's
 * summary shows as a small muted subtitle under the parent row only
 * while it's expanded.
 */
@Composable
fun MoreMenu(
    items: List<MoreItem>,
    disabled: Boolean = false,
) {
    // Groups without children are left out.
    val shown = items.filter { item ->
        val g = item.items
        // An item whose items is null is a plain row and is kept; a group is kept only if it has
        // children. For example, [A plain, B with no children, C with one child] becomes [A, C].
        if (g == null) true else g.isNotEmpty()
    }
    // When nothing is left to show, no button is drawn at all.
    if (shown.isEmpty()) return
    var expanded by remember { mutableStateOf(false) }
    // Holds the label of the one open group, or null. Groups are matched by label, so two groups
    // that share a label open and close together.
    var openGroup by remember { mutableStateOf<String?>(null) }
    // Resets both states, so reopening the menu always starts with every group collapsed.
    val close = {
        expanded = false
        openGroup = null
    }
    // A row closes the menu, then runs its action.
    val run = { item: MoreItem -> close(); item.onClick?.invoke() }
    Box {
        // The same open action is also handed to shortcut, which is enabled only when the menu is
        // not disabled.
        TextButton(
            onClick = { expanded = true },
            modifier = Modifier
                .semantics { contentDescription = "More" }
                .shortcut(onClick = { expanded = true }, enabled = !disabled),
            enabled = !disabled,
            content = moreMenuButtonContent,
        )
        // close is passed along with expanded, so whenever AppMenu calls it, openGroup is cleared
        // as well as the menu being hidden.
        AppMenu(expanded, close) {
            CoversPage()
            ShortcutLayer {
                // IntrinsicSize.Max sizes the column to its widest row, so every row gets a common
                // width.
                Column(
                    modifier = Modifier.width(IntrinsicSize.Max),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Children are drawn only as plain rows; a child's own items list is never
                    // read, so nesting goes just one level deep.
                    shown.forEach { item ->
                        val group = item.items
                        if (group == null) {
                            // The check icon appears only when selected is true; null and false
                            // both leave the trailing slot empty.
                            DropdownMenuItem(
                                text = { Text(item.label) },
                                onClick = { run(item) },
                                enabled = !item.disabled,
                                modifier = Modifier.heightIn(max = MENU_ROW).shortcut(
                                    onClick = { run(item) },
                                    enabled = !item.disabled,
                                ),
                                trailingIcon = item.selected
                                    ?.takeIf { it }
                                    ?.let { moreMenuSelectedIcon },
                            )
                        } else {
                            // Read at composition time. The toggle lambdas capture this value, and
                            // changing openGroup recomposes the row with the new one.
                            val open = openGroup == item.label
                            // Tapping the open group sets openGroup to null. Tapping another group
                            // replaces the label, which closes the group that was open before.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        item.label,
                                        fontWeight = if (open) FontWeight.SemiBold else null,
                                    )
                                },
                                onClick = { openGroup = if (open) null else item.label },
                                enabled = !item.disabled,
                                modifier = Modifier.heightIn(max = MENU_ROW).shortcut(
                                    onClick = { openGroup = if (open) null else item.label },
                                    enabled = !item.disabled,
                                ),
                                trailingIcon = {
                                    Icon(
                                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                        contentDescription = if (open) "open" else "closed",
                                        // Open = pointing down: the same
                                        // arrow, turned.
                                        modifier = Modifier
                                            .size(16.dp)
                                            .rotate(if (open) 90f else 0f),
                                    )
                                },
                            )
                            // Summary is shown only while the group is open.
                            item.summary?.takeIf { open && it.isNotEmpty() }?.let {
                                // Indented 32dp, further than the 16dp start padding of the child
                                // rows below it, and drawn in the muted onSurfaceVariant colour.
                                Text(
                                    text = it,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                    modifier = Modifier.padding(start = 32.dp, top = 4.dp, end = 16.dp, bottom = 4.dp),
                                )
                            }
                            // Children are indented under their parent.
                            if (open) group.forEach { sub ->
                                DropdownMenuItem(
                                    text = { Text(sub.label) },
                                    onClick = { run(sub) },
                                    enabled = !sub.disabled,
                                    modifier = Modifier
                                        .padding(start = 16.dp)
                                        .heightIn(max = MENU_ROW)
                                        .shortcut(
                                            onClick = { run(sub) },
                                            enabled = !sub.disabled,
                                        ),
                                    trailingIcon = sub.selected
                                        ?.takeIf { it }
                                        ?.let { moreMenuSelectedIcon },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
