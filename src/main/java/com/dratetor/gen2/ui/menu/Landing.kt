/*
 * Renders a two-level menu as a breadcrumb row above an adaptive grid of tiles. With no open
 * group, the grid shows one tile per group, and tapping one reports its name through onGroup. With
 * a group open, it shows that group's items and reports a tapped item through onItem. Landing
 * keeps no selection of its own: the caller stores the chosen name and passes it back in as group.
 * Tile gives every card its shape and hover/focus highlight, and TileLabel sets the title text
 * inside it.
 */
package com.dratetor.gen2.ui.menu

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.theme.LocalAppTheme

@Composable
fun Landing(
    groups: List<LandingGroup>,
    group: String?,
    onGroup: (String?) -> Unit,
    onItem: (LandingItem) -> Unit,
) {
    // If group is null or matches no group's name, open is null and the top level is shown, so a
    // stale name falls back to Home rather than failing.
    val open = group?.let { g -> groups.firstOrNull { it.name == g } }

    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // At the top level "Home" is only a heading; inside a group it becomes a link that
            // reports null to return to the top level.
            if (open == null) {
                Text("Home", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.semantics { heading() })
            } else {
                Text(
                    "Home",
                    style = MaterialTheme.typography.bodyLarge.copy(textDecoration = TextDecoration.Underline),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.clickable(role = Role.Button) { onGroup(null) }.shortcut(onClick = { onGroup(null) }),
                )
                Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(open.label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.semantics { heading() })
            }
        }

        // Adaptive columns fit as many cells of at least 160dp as the width allows, e.g. a 360dp
        // width with 12dp spacing gives two columns of 174dp.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 160.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (open == null) {
                // Names serve as lazy keys and must be unique among groups, since a lazy grid
                // rejects duplicate keys; item keys likewise within one group.
                items(groups, key = { it.name }) { g ->
                    Tile(onClick = { onGroup(g.name) }) { TileLabel(g.label) }
                }
            } else {
                items(open.items, key = { it.key }) { item ->
                    Tile(onClick = { onItem(item) }) {
                        TileLabel(item.label)
                        // The subtitle is drawn only when sub is non-null.
                        item.sub?.let { sub ->
                            Text(sub, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Tile(onClick: () -> Unit, content: @Composable () -> Unit) {
    // One remembered source is shared by hoverable and clickable, so hover and keyboard focus on
    // the same tile both drive raised.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    val raised = hovered || focused
    // The theme radius token is doubled, e.g. a radius of 6 gives 12dp corners.
    val shape = RoundedCornerShape((LocalAppTheme.current.tokens.radius * 2).dp)
    // With indication set to null there is no ripple, so the border colour and shadow are the only
    // hover and focus feedback.
    Surface(
        shape = shape,
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = if (raised) 4.dp else 0.dp,
        border = BorderStroke(1.dp, if (raised) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
        modifier = Modifier
            .heightIn(min = 140.dp)
            .fillMaxWidth()
            .hoverable(interactionSource)
            .clickable(interactionSource = interactionSource, indication = null, role = Role.Button, onClick = onClick)
            .shortcut(onClick),
    ) {
        // The 108dp minimum plus 16dp padding on each side equals the tile's 140dp minimum, so the
        // content stays centred in a tile of minimum height.
        Column(
            modifier = Modifier.padding(16.dp).heightIn(min = 108.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            content()
        }
    }
}

@Composable
private fun TileLabel(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
}
