/*
 * Draws the heading row for one day-book group: an optional chevron showing fold state, the group
 * label in capitals with its count, and an optional note line below it. The heading keeps no fold
 * state of its own. The caller passes in the current state and a toggle callback, and must flip
 * that state itself for the chevron to change. Both chevron vectors are built once when the file
 * loads and are shared by every heading.
 */
package com.dratetor.gen2.ui.daybook

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.menu.lucide
import java.util.Locale

internal val ChevronRight: ImageVector =
    lucide("chevron-right") { chevronRight() }

private val ChevronDown: ImageVector =
    lucide("chevron-down") { chevronDown() }

/**
 * A group header. When [folded] is non-null the heading is clickable to fold/unfold
 * its group; cancelled groups are shown muted.
 */
@Composable
private fun GroupHeading(
    group: DayBookGroup,
    folded: Boolean?,
    onToggle: () -> Unit,
) {
    // Clickable only for the collapsible headings (folded != null).
    val clickMod = if (folded != null) {
        // The click label names the action a click will perform: a folded group offers "Show
        // <label>" and an open one offers "Hide <label>".
        Modifier.clickable(
            onClickLabel = if (folded) "Show ${group.label}" else "Hide ${group.label}",
            onClick = onToggle,
        )
    } else Modifier
    // clickMod is chained after the padding, so the clickable area covers only the content inside
    // the 16dp top and 4dp bottom padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp, bottom = 4.dp)
            .then(clickMod),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (folded != null) {
            // A right chevron means folded and a down chevron means open. The icon needs no
            // description because the click label already tells accessibility services what
            // happens.
            Icon(
                imageVector = if (folded) ChevronRight else ChevronDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(4.dp))
        }
        Column {
            // Locale.ROOT keeps the capitals the same on every device locale, so a label "Lunch"
            // with count 3 shows as "LUNCH (3)".
            Text(
                text = "${group.label.uppercase(Locale.ROOT)} (${group.count})",
                style = MaterialTheme.typography.labelLarge,
                color = if (group.cancelled) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.primary
                },
            )
            // An empty note adds no second line, so the heading stays one line tall.
            if (group.note.isNotEmpty()) {
                Text(
                    text = group.note,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
