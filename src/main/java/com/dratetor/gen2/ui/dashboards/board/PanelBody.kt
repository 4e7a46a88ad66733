package com.dratetor.gen2.ui.dashboards.board

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.min

/**
 * The height a chart (or a long table) is given when panels stack one under another, where no
 * grid row sets it.
 */
val STACKED_CHART: Dp = 240.dp

/**
 * Draws a panel's figures by their kind: stat tiles, a chart with hover read-out, a table, a
 * gauge's bars or a pie. [stacked] means the body has no height of its own from the grid.
 */
@Composable
fun PanelBody(data: PanelData, stacked: Boolean, modifier: Modifier = Modifier) {
    when (data) {
        is StatData -> StatBody(data, modifier)
        is ChartData -> ChartBody(data, stacked, modifier)
        is TableData -> TableBody(data, stacked, modifier)
        is GaugeData -> GaugeBody(data, stacked, modifier)
        is PieData -> PieBody(data, stacked, modifier)
        // Any other payload is still readable as a table.
        else -> TableBody(TableData(data.table().columns.map { Column(it) }, data.table().rows), stacked, modifier)
    }
}

/** Stat tiles: a label over its figure; a signed figure shows its sign and profit/loss colour. */
@Composable
private fun StatBody(data: StatData, modifier: Modifier) {
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        data.items.forEach { item ->
            val value = item.value
            val text = format(value, item.look).let { if (item.signed && value != null && value > 0) "+$it" else it }
            val colour = when {
                !item.signed || value == null || value == 0.0 -> MaterialTheme.colorScheme.onSurface
                value > 0 -> Palette.PROFIT
                else -> Palette.BELOW_NOUGHT
            }
            val tile: @Composable () -> Unit = {
                Text(item.name, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(text, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold, color = colour)
            }
            // Horizontal stats put the label beside the figure; the default puts it above.
            if (data.horizontal) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { tile() }
            else Column { tile() }
        }
    }
}

/**
 * A chart: bars (side by side, or piled when [ChartData.stacked]), lines, dashed lines and areas
 * on one value scale, with the hovered point's figures read out under it.
 */
@Composable
private fun ChartBody(data: ChartData, stacked: Boolean, modifier: Modifier) {
    val selected = remember(data) { mutableStateOf<Int?>(null) }
    // Where each key's centre was drawn, for the pointer to find the nearest one.
    val placed = remember(data) { FloatArray(data.keys.size) }
    val measurer = rememberTextMeasurer()
    val axisColour = MaterialTheme.colorScheme.onSurfaceVariant
    val gridColour = MaterialTheme.colorScheme.outlineVariant
    val tickStyle = TextStyle(fontSize = 10.sp, color = axisColour)
    val bars = data.series.filter { it.mark == Mark.BARS }
    val traces = data.series.filter { it.mark != Mark.BARS }
    // Piled bars need the scale to reach each key's total, not just its largest part.
    val scaleValues = if (data.stacked && bars.isNotEmpty()) {
        data.keys.indices.flatMap { i ->
            listOf(bars.sumOf { (it.values.getOrNull(i) ?: 0.0).coerceAtLeast(0.0) }, bars.sumOf { (it.values.getOrNull(i) ?: 0.0).coerceAtMost(0.0) })
        } + traces.flatMap { it.values }
    } else data.series.flatMap { it.values }
    val scale = Scale.of(scaleValues)
    Column(modifier) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .then(if (stacked) Modifier.height(STACKED_CHART) else Modifier.weight(1f))
                .pointerInput(data) { awaitPointerEventScope { trackChartPointer(placed, data, selected) } }
                .semantics { contentDescription = "Chart of ${data.series.joinToString { it.name }} by ${data.xName}" },
        ) {
            val plot = Plot(left = 44.dp.toPx(), top = 6.dp.toPx(), right = size.width - 4.dp.toPx(), bottom = size.height - 18.dp.toPx())
            if (plot.width <= 0f || plot.bottom <= plot.top || data.keys.isEmpty()) return@Canvas
            // Ticks: a grid line and a short figure on the left.
            scale.ticks.forEach { tick ->
                val y = plot.y(tick, scale)
                drawLine(gridColour, Offset(plot.left, y), Offset(plot.right, y), strokeWidth = 1f)
                val label = measurer.measure(short(tick, data.look), tickStyle)
                drawText(label, topLeft = Offset(plot.left - label.size.width - 4.dp.toPx(), y - label.size.height / 2f))
            }
            val slot = plot.width / data.keys.size
            data.keys.indices.forEach { placed[it] = plot.left + slot * (it + 0.5f) }
            // X labels, thinned so that they do not overlap.
            val widest = data.labels.maxOfOrNull { measurer.measure(it, tickStyle).size.width } ?: 0
            val every = maxOf(1, ((widest + 8.dp.toPx()) / slot).toInt() + 1)
            data.labels.forEachIndexed { i, text ->
                if (i % every != 0) return@forEachIndexed
                val label = measurer.measure(text, tickStyle)
                drawText(label, topLeft = Offset(placed[i] - label.size.width / 2f, plot.bottom + 2.dp.toPx()))
            }
            val zero = plot.y(0.0, scale)
            val barWidth = slot * 0.7f
            data.keys.indices.forEach { i ->
                var above = 0.0
                var below = 0.0
                bars.forEachIndexed { b, series ->
                    val value = series.values.getOrNull(i) ?: return@forEachIndexed
                    if (data.stacked) {
                        val base = if (value >= 0) above else below
                        val top = plot.y(base + value, scale)
                        val bottom = plot.y(base, scale)
                        if (value >= 0) above += value else below += value
                        drawRect(series.color, Offset(placed[i] - barWidth / 2f, min(top, bottom)), Size(barWidth, abs(bottom - top)))
                    } else {
                        val width = barWidth / bars.size
                        val y = plot.y(value, scale)
                        drawRect(series.color, Offset(placed[i] - barWidth / 2f + b * width, min(y, zero)), Size(width, abs(zero - y)))
                    }
                }
            }
            traces.forEach { series ->
                val line = Path()
                var open = false
                series.values.forEachIndexed { i, value ->
                    // A missing value breaks the line rather than dropping it to zero.
                    if (value == null || i >= placed.size) { open = false; return@forEachIndexed }
                    val point = Offset(placed[i], plot.y(value, scale))
                    if (open) line.lineTo(point.x, point.y) else line.moveTo(point.x, point.y)
                    open = true
                }
                if (series.mark == Mark.AREA) {
                    val known = series.values.indices.filter { series.values[it] != null && it < placed.size }
                    if (known.isNotEmpty()) {
                        val fill = Path()
                        fill.moveTo(placed[known.first()], zero)
                        known.forEach { fill.lineTo(placed[it], plot.y(series.values[it]!!, scale)) }
                        fill.lineTo(placed[known.last()], zero)
                        fill.close()
                        drawPath(fill, series.color.copy(alpha = 0.25f))
                    }
                }
                val effect = if (series.mark == Mark.DASHED) PathEffect.dashPathEffect(floatArrayOf(8f, 6f)) else null
                drawPath(line, series.color, style = Stroke(width = 2.dp.toPx(), pathEffect = effect))
                if (series.points) series.values.forEachIndexed { i, value ->
                    if (value != null && i < placed.size) drawCircle(series.color, 3.dp.toPx(), Offset(placed[i], plot.y(value, scale)))
                }
            }
            selected.value?.takeIf { it < placed.size }?.let { i ->
                drawLine(axisColour, Offset(placed[i], plot.top), Offset(placed[i], plot.bottom), strokeWidth = 1f)
            }
        }
        // The hovered point's figures, one per series.
        selected.value?.takeIf { it < data.labels.size }?.let { i ->
            Text(
                data.labels[i] + ": " + data.series.joinToString("  ") { "${it.name} ${format(it.values.getOrNull(i), data.look)}" },
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (data.legend) Legend(data.series.map { it.name to it.color })
    }
}

/** A row of colour swatches with their names. */
@Composable
private fun Legend(entries: List<Pair<String, Color>>) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        entries.forEach { (name, colour) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).background(colour))
                Text(" $name", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * A table: columns with a look hold figures, right-aligned; a gauge column shades each cell by
 * its share of the column's largest figure.
 */
@Composable
private fun TableBody(data: TableData, stacked: Boolean, modifier: Modifier) {
    val largest = data.columns.indices.map { c -> data.rows.maxOfOrNull { (it.getOrNull(c) as? Double)?.let(::abs) ?: 0.0 } ?: 0.0 }
    Column(
        modifier
            .then(if (stacked) Modifier.heightIn(max = STACKED_CHART) else Modifier.fillMaxHeight())
            .verticalScroll(rememberScrollState()),
    ) {
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            data.columns.forEach { column ->
                Text(
                    column.name,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = if (column.look != null) TextAlign.End else TextAlign.Start,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        data.rows.forEach { row ->
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                data.columns.forEachIndexed { c, column ->
                    val cell = row.getOrNull(c)
                    val look = column.look
                    val shade = column.gauge?.let { gauge ->
                        val share = ((cell as? Double)?.let(::abs) ?: 0.0) / largest[c].takeIf { it > 0 }.let { it ?: 1.0 }
                        Modifier.background(gauge.copy(alpha = (0.15 + 0.5 * share).toFloat()))
                    } ?: Modifier
                    Text(
                        if (look != null) format(cell as? Double, look) else cell?.toString().orEmpty(),
                        Modifier.weight(1f).then(shade).padding(horizontal = 2.dp),
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = if (look != null) TextAlign.End else TextAlign.Start,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** A gauge: one bar per item, its length the item's share of the largest, with its figure. */
@Composable
private fun GaugeBody(data: GaugeData, stacked: Boolean, modifier: Modifier) {
    val largest = data.items.maxOfOrNull { abs(it.second) }?.takeIf { it > 0 } ?: 1.0
    Column(
        modifier
            .then(if (stacked) Modifier.heightIn(max = STACKED_CHART) else Modifier.fillMaxHeight())
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(Modifier.fillMaxWidth()) {
            Text(data.nameColumn, Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
            Text(data.valueColumn, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
        }
        data.items.forEach { (name, value) ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(name, Modifier.width(120.dp), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Box(Modifier.weight(1f).height(12.dp)) {
                    val share = (abs(value) / largest).toFloat()
                    if (share > 0f) Box(Modifier.fillMaxWidth(share).height(12.dp).background(data.color))
                }
                Text(" " + format(value, data.look), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** A pie (or donut), slices in their own colours, with a legend of figures and shares. */
@Composable
private fun PieBody(data: PieData, stacked: Boolean, modifier: Modifier) {
    val total = data.slices.sumOf { it.value.coerceAtLeast(0.0) }
    Row(modifier.then(if (stacked) Modifier.height(STACKED_CHART) else Modifier), verticalAlignment = Alignment.CenterVertically) {
        Canvas(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .semantics { contentDescription = "Pie of ${data.slices.joinToString { it.name }}" },
        ) {
            val side = min(size.width, size.height)
            if (side <= 0f || total <= 0.0) return@Canvas
            val ring = if (data.donut) side * 0.18f else 0f
            val topLeft = Offset((size.width - side) / 2f + ring / 2f, (size.height - side) / 2f + ring / 2f)
            val box = Size(side - ring, side - ring)
            // Segmented pies leave a small gap between slices.
            val gap = if (data.segmented) 2f else 0f
            var start = -90f
            data.slices.forEach { slice ->
                val sweep = (slice.value.coerceAtLeast(0.0) / total * 360.0).toFloat()
                if (sweep > 0f) {
                    val drawn = (sweep - gap).coerceAtLeast(0.5f)
                    if (data.donut) drawArc(slice.color, start, drawn, useCenter = false, topLeft = topLeft, size = box, style = Stroke(width = ring))
                    else drawArc(slice.color, start, drawn, useCenter = true, topLeft = topLeft, size = box)
                }
                start += sweep
            }
        }
        Column(Modifier.padding(start = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            data.slices.forEach { slice ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(10.dp).background(slice.color))
                    val share = if (total > 0) " (${short(slice.value / total, Look(Figure.PERCENT))})" else ""
                    Text(" ${slice.name}: ${format(slice.value, data.look)}$share", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
