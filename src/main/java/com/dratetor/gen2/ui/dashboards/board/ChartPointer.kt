package com.dratetor.gen2.ui.dashboards.board

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import kotlin.math.abs
import kotlin.math.min

/** Tracks the point under a mouse pointer; clears the selection when the pointer leaves. */
internal suspend fun AwaitPointerEventScope.trackChartPointer(placed: FloatArray, data: ChartData, selected: MutableState<Int?>) {
    while (true) {
        val event = awaitPointerEvent()
        // Touch and stylus events are skipped; only a mouse event's first change is read.
        val mouse = event.changes.firstOrNull()?.takeIf { it.type == PointerType.Mouse } ?: continue
        // Leaving clears the selection; any other mouse event picks the point at the pointer's x.
        selected.value = if (event.type == PointerEventType.Exit) null else pointAt(mouse.position.x, placed, data)
    }
}

/**
 * The index of the chart point nearest [x], given where each point was [placed] on the last
 * draw; null when nothing was drawn yet or the chart has no points.
 */
internal fun pointAt(x: Float, placed: FloatArray, data: ChartData): Int? {
    val count = min(placed.size, data.keys.size)
    if (count == 0) return null
    var best = 0
    for (i in 1 until count) if (abs(placed[i] - x) < abs(placed[best] - x)) best = i
    return best
}
