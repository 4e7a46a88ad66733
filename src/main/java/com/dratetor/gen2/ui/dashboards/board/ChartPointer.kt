package com.dratetor.gen2.ui.dashboards.board

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType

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
