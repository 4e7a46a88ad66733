package com.dratetor.gen2.ui.document

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed

/**
 * Pointer-input handler that turns Ctrl+wheel (or Meta+wheel) into zoom steps.
 *
 * Listens in the [PointerEventPass.Initial] pass and consumes every such scroll
 * event, so it does not also scroll the content below. Plain (unmodified) wheel
 * events are left alone.
 *
 * @param zoomTo    Callback that takes the next zoom factor (one step in the
 *                  direction implied by the wheel delta) and commits it.
 * @param live      `FloatArray(1)` holding the current zoom factor.
 */
internal class ZoomPointerHandler(
    private val zoomTo: (Float) -> Unit,
    private val live: FloatArray,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees the wheel before the content below, so consuming here
                // stops it scrolling.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.type != PointerEventType.Scroll) continue
                val mods = event.keyboardModifiers
                if (!mods.isCtrlPressed && !mods.isMetaPressed) continue
                // Deltas from all changes are summed; opposite deltas such as -1 and +1 cancel to
                // 0 and give no step.
                val dy = event.changes.fold(0.0) { acc, c -> acc + c.scrollDelta.y }
                // A negative sum (wheel up) zooms in. The factor is read from live[0] at each
                // event, not captured once.
                if (dy != 0.0) zoomTo(if (dy < 0) zoomIn(live[0]) else zoomOut(live[0]))
                // Consumed even when the sum is 0, so a modified wheel never scrolls.
                event.changes.forEach { it.consume() }
            }
        }
    }
}
