package com.dratetor.gen2.ui.sphere

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.ViewSidebar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.keys.shortcut

/** Ordered data types. */
private val ORDERED_CONTROLS = setOf("number", "date", "datetime")

@Composable
private fun Dot(color: String, size: Int = 9) {
    Box(Modifier.size(size.dp).background(colorOf(color), CircleShape))
}

/** Top-left sphere trail + top-right view controls rail (+ / − / reset / panel toggle). */
@Composable
fun SphereToolbar(
    sphere: SphereSpec,
    trail: List<LayerState>,
    dark: Boolean, compact: Boolean, panelOpen: Boolean,
    onWalkBack: (Int) -> Unit, onZoom: (Double) -> Unit, onReset: () -> Unit,
    onTogglePanel: () -> Unit
) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the trail all width the rail does not need.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            Glass(Modifier.semantics { contentDescription = "${sphere.label} trail" }) {
                // The trail scrolls sideways instead of wrapping when it is wider than the space
                // left of the rail.
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    trail.forEachIndexed { i, l ->
                        val last = i == trail.size - 1
                        // Arrows go only between crumbs, never before the first.
                        if (i > 0) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(14.dp))
                        val col = when (l.kind) {
                            // Tenant crumbs take the theme primary; other layers use their table
                            // colour, which depends on dark.
                            NodeKind.TENANT -> hex(MaterialTheme.colorScheme.primary)
                            else -> tableColor(l.hub.color, dark)
                        }
                        // One lambda serves both the click and the shortcut, so both walk back to
                        // the same index i.
                        val walk = { onWalkBack(i) }
                        // The last crumb is the current layer, so it is disabled both as a button
                        // and as a shortcut target; walking back to it would go nowhere.
                        TextButton(modifier = Modifier.shortcut(onClick = walk, enabled = !last),
                            onClick = walk, enabled = !last) {
                            Dot(col); Spacer(Modifier.width(6.dp))
                            // The width cap (120 dp compact, 220 dp otherwise) makes long labels
                            // end in an ellipsis.
                            Text(l.hub.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.widthIn(max = if (compact) 120.dp else 220.dp),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontWeight = if (last) FontWeight.Bold else FontWeight.Medium)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.width(8.dp))
        Glass {
            Row(verticalAlignment = Alignment.Top) {
                ViewButton(if (panelOpen) "Hide the panel" else "Show the panel",
                    onClick = onTogglePanel) {
                    Icon(Icons.Filled.ViewSidebar, null, modifier = Modifier.size(20.dp))
                }
                // Zoom factors scale the view: below 1 zooms in, above 1 zooms out. Zooming in
                // then out multiplies by 0.75 × 1.33 = 0.9975, so the two steps are close to, but
                // not exactly, inverses.
                ViewButton("Zoom in", onClick = { onZoom(0.75) }) {
                    Icon(Icons.Filled.Add, null, modifier = Modifier.size(20.dp))
                }
                ViewButton("Zoom out", onClick = { onZoom(1.33) }) {
                    Icon(Icons.Filled.Remove, null, modifier = Modifier.size(20.dp))
                }
                ViewButton("Show the whole sphere", onClick = onReset) {
                    Icon(Icons.Filled.CenterFocusStrong, null, modifier = Modifier.size(20.dp))
                }
            }
        }
    }
}
