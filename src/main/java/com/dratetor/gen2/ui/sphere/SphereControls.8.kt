package com.dratetor.gen2.ui.sphere

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.composite.Alert
import com.dratetor.gen2.ui.composite.AlertKind

@Composable
private fun DetailsCard(
    node: ViewNode?,
    state: DetailsState,
    onOpen: () -> Unit,
    canOpen: Boolean,
    onExpand: () -> Unit,
    canExpand: Boolean,
    onClose: () -> Unit,
    dark: Boolean,
    modifier: Modifier,
) {
    // A null node or a null color ends the call here, so the card draws nothing at all.
    val color = node?.color ?: return
    // Used as an expression with no else, this when compiles only while its branches cover every
    // NodeKind, so a new kind needs a label here.
    val kindLabel = when (node.kind) {
        NodeKind.TABLE -> stringResource("graph.kind.table")
    }

    Surface(
        tonalElevation = 16.dp,
        shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
        modifier = modifier.uniform(SphereX.FloatingCard, SphereX.UniformCornerRadius),
    ) {
        Column {
            Box(Modifier.fillMaxWidth().height(4.dp).background(colorOf(color)))
            Row(Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(
                        kindLabel.uppercase(),
                        style = MaterialTheme.typography.labelSmall,
                        color = colorOf(color),
                        fontWeight = FontWeight.Bold,
                    )
                    Text(node.text, style = MaterialTheme.typography.titleLarge)
                    if (node.caption.isNotEmpty()) Text(
                        node.caption,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                IconButton(onClick = onClose, modifier = Modifier.semantics { contentDescription = "Close the details" }) {
                    // The description sits on the button, so the icon passes null to avoid being
                    // announced twice.
                    Icon(Icons.Rounded.Close, null, modifier = Modifier.size(SphereX.ToolbarIcon))
                }
            }
            // With fill = false this scroll area takes no more height than its content but can
            // shrink, which keeps the header and the action row on screen.
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The pill appears only when a status exists; its tone depends on the status and
                // on the dark theme.
                node.status?.let { rawStatus ->
                    val tone = colorOf(toneColor(statusTone(rawStatus), dark))
                    Surface(
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surface,
                        contentColor = tone,
                        border = BorderStroke(1.dp, tone),
                    ) {
                        Text(
                            humanize(rawStatus),
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                if (node.kind == NodeKind.TABLE) {
                    val count = node.count
                    Text(
                        if (count == null) "Its rows could not be counted."
                        else localeText(count.toString(), LocaleKind.COUNT) + " row" + (if (count == 1) "" else "s") + ".",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (state.loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                state.error?.let { Alert(it, AlertKind.WARNING) }
                // Rows are hidden while loading, but an error still shows next to the progress
                // bar.
                if (!state.loading) state.rows.forEach { (label, value) ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The label width is held between 96 and 140 dp so values line up, and the
                        // value takes the rest.
                        Text(label, Modifier.widthIn(min = 96.dp, max = 140.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        Text(value, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                    }
                }
            }
            // With neither action available the row is left out, along with its bottom padding.
            if (canExpand || canOpen) {
                FlowRow(
                    Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    detailsCardFlowItems(canExpand, onExpand, canOpen, onOpen, node)
                }
            }
        }
    }
}
