package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import com.dratetor.gen2.ui.common.Tooltip
import com.dratetor.gen2.ui.crud.MediumWidth
import com.dratetor.gen2.ui.crud.windowWidth
import com.dratetor.gen2.ui.keys.shortcut

private const val COLUMNS = 12

private val GAP = 12.dp

val LocalSectionLayout = compositionLocalOf { SectionLayout(emptyMap()) }

/** True while rendering inside a [SectionPanel]'s body, so nested sections can
 *  tell they're drawing within a panel rather than the page. */
val LocalSectionTitled = staticCompositionLocalOf { false }

/** Tint alpha of the primary colour painted over the page behind a panel,
 *  alternating by the panel's render-order index. */
private val SHADES = listOf(0.03f, 0.07f)

/** A 24dp stroked line-art icon (round caps/joins, black; tinted by the
 *  caller). [build] draws the stroked path. */
private fun stroked(name: String, build: PathBuilder.() -> Unit): ImageVector = ImageVector.Builder(
    name = name,
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).addPath(
    pathData = PathBuilder().apply(build).nodes,
    stroke = SolidColor(Color.Black),
    strokeLineWidth = 2f,
    strokeLineCap = StrokeCap.Round,
    strokeLineJoin = StrokeJoin.Round,
).build()

private val Chevron = stroked("chevron") {
    moveTo(6f, 9f)
    lineTo(12f, 15f)
    lineTo(18f, 9f)
}

private val Plus = stroked("plus") {
    moveTo(5f, 12f); lineTo(19f, 12f)
    moveTo(12f, 5f); lineTo(12f, 19f)
}

private val Minus = stroked("minus") {
    moveTo(5f, 12f); lineTo(19f, 12f)
}

/**
 * A 12-column grid. Wide windows honour each cell's span (clamped to
 * 1..12) and pack cells greedily into lines. Compact windows stack every
 * cell full-width in list order, dropping blank [GridCell]s.
 */
@Composable
fun SpanGrid(cells: List<GridCell>, modifier: Modifier = Modifier) {
    val wide = windowWidth() >= MediumWidth
    // Wide windows keep blank cells so their span still reserves space on the line.
    val visible = if (wide) cells else cells.filter { !it.blank }
    Layout(content = { for (cell in visible) Box { cell.content() } }, modifier = modifier.fillMaxWidth()) { measurables, constraints ->
        val width = constraints.maxWidth
        val gapPx = GAP.roundToPx()
        // Each column is `unit` wide with the gap counted in, so a span of n takes n*unit minus
        // one gap. With width 1188 and gap 12, unit is 100: span 6 gives 588, and two of them plus
        // a gap fill 1188 exactly.
        val unit = (width + gapPx) / COLUMNS.toFloat()
        val spans = visible.map { if (wide) it.span.coerceIn(1, COLUMNS) else COLUMNS }
        val placeables = measurables.mapIndexed { index, measurable ->
            val cellWidth = (spans[index] * unit - gapPx).toInt().coerceAtLeast(0)
            measurable.measure(Constraints(minWidth = cellWidth, maxWidth = cellWidth))
        }
        val xs = IntArray(placeables.size)
        val lines = mutableListOf<IntRange>()
        val start = intArrayOf(0)
        val used = intArrayOf(0)
        for (index in placeables.indices) {
            // Start a new line when this cell would push past 12 columns. The index check means a
            // line is never left empty. Compact spans are all 12, so each cell gets its own line.
            if (used[0] + spans[index] > COLUMNS && index > start[0]) {
                lines += start[0] until index
                start[0] = index
                used[0] = 0
            }
            // x is the column offset times unit, which already includes the preceding gaps. Column
            // 6 lands at 600, which is 588 plus 12.
            xs[index] = (used[0] * unit).toInt()
            used[0] += spans[index]
        }
        // Close the last open line. This adds nothing when there are no cells.
        if (start[0] < placeables.size) lines += start[0] until placeables.size
        val heights = lines.map { line -> line.maxOfOrNull { placeables[it].height } ?: 0 }
        // Gaps go only between lines. With no cells there are no lines, and the height is 0 rather
        // than minus one gap.
        val totalHeight = heights.sum() + gapPx * (lines.size - 1).coerceAtLeast(0)
        layout(width, totalHeight) {
            var y = 0
            lines.forEachIndexed { lineIndex, line ->
                for (index in line) placeables[index].placeRelative(xs[index], y)
                y += heights[lineIndex] + gapPx
            }
        }
    }
}

/**
 * Each panel's index in render order. A node takes the next index unless it
 * is flattened into its parent's panel (a child of an expanded node, or of an
 * inline node that is itself flattened). Non-collection children are visited
 * before collection children, recursively.
 */
fun sectionOrder(root: NodeSpec): Map<String, Int> {
    val order = linkedMapOf<String, Int>()
    fun visit(node: NodeSpec, flattened: Boolean) {
        // Because entries are never removed, the map's size is the next free index. Flattened
        // nodes get no entry, so their lookups miss.
        if (!flattened) order[node.path] = order.size
        val nextFlattened =
            node.presentation == Presentation.EXPANDED || (flattened && node.presentation == Presentation.INLINE)
        val (collections, plain) = node.children.partition { it.collection }
        plain.forEach { visit(it, nextFlattened) }
        // Collection children always get their own panel, whatever the parent's state.
        collections.forEach { visit(it, false) }
    }
    visit(root, flattened = false)
    return order
}

/** A collapsible section: a full-width tinted container with a clickable header
 *  (title + chevron) and the body beneath. A required non-collection section
 *  gets a trailing "*" in the error colour. The panel is forced open whenever
 *  [failed] becomes true. */
@Composable
fun SectionPanel(node: NodeSpec, failed: Boolean, title: String? = null, content: @Composable () -> Unit) {
    val layout = LocalSectionLayout.current
    // A stored open state overrides the node's default.
    val open = layout.open[node.path] ?: node.expanded
    // Keyed on `failed`, this only opens the panel when `failed` turns true. The user can still
    // collapse it afterwards while it stays true.
    LaunchedEffect(failed) {
        if (failed) layout.open[node.path] = true
    }
    // A node missing from the order uses the first shade, as index 0 would.
    val shade = (layout.order[node.path] ?: 0).let { SHADES[it % SHADES.size] }
    val heading = title ?: node.label
    // The flip is based on the `open` value read in this composition.
    val toggle = { layout.open[node.path] = !open }
    // The tint is made opaque against the page background, not the parent panel. Nested panels
    // therefore show their own shade instead of stacking alphas.
    val container = MaterialTheme.colorScheme.primary.copy(alpha = shade).compositeOverPage()
    Surface(
        shape = MaterialTheme.shapes.small,
        color = container,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button, onClick = toggle)
                    .semantics {
                        contentDescription = heading
                        stateDescription = if (open) "Expanded" else "Collapsed"
                    }
                    .shortcut(toggle)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Collection sections never take the required asterisk.
                Text(
                    text = if (!node.collection && node.required) requiredLabel(heading) else buildAnnotatedString { append(heading) },
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                // The header's semantics already describe this icon, so it has no description of
                // its own.
                Icon(
                    Chevron,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp).rotate(if (open) 180f else 0f),
                )
            }
            if (open) {
                Box(Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 12.dp)) {
                    CompositionLocalProvider(LocalSectionTitled provides true) { content() }
                }
            }
        }
    }
}

/** "label *" with the asterisk in the error colour. */
@Composable
fun requiredLabel(label: String): AnnotatedString = buildAnnotatedString {
    append(label)
    withStyle(SpanStyle(color = MaterialTheme.colorScheme.error)) { append(" *") }
}

/**
 * One toggle for a page's worth of [SectionPanel]s: "Collapse all" when
 * [allOpen], otherwise "Expand all". Renders nothing when there are fewer
 * than two panels.
 */
@Composable
fun ExpandAllToggle(panels: Int, allOpen: Boolean, onToggle: () -> Unit) {
    if (panels < 2) return
    val label = if (allOpen) "Collapse all" else "Expand all"
    Tooltip(label) {
        IconButton(
            onClick = onToggle,
            modifier = Modifier.size(32.dp)
                .semantics { contentDescription = label }
                .shortcut(onToggle),
        ) {
            Icon(if (allOpen) Minus else Plus, contentDescription = null, modifier = Modifier.size(20.dp))
        }
    }
}

/** [this], with its own alpha, composited over the theme background as an
 *  opaque colour. */
@Composable
private fun Color.compositeOverPage(): Color {
    val page = MaterialTheme.colorScheme.background
    val a = alpha
    // For example, a red channel of 0.4 at alpha 0.07 over a page red of 1.0 gives 0.4*0.07 + 0.93
    // = 0.958.
    return Color(
        red = red * a + page.red * (1f - a),
        green = green * a + page.green * (1f - a),
        blue = blue * a + page.blue * (1f - a),
        alpha = 1f,
    )
}
