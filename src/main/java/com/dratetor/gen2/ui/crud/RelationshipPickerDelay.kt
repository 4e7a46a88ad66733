package com.dratetor.gen2.ui.crud

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * After a short delay, collapses the picker and clears the typed text if the
 * slot is no longer focused.
 */
suspend fun relationshipPickerDelay(
    focused: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
    typing: MutableState<String?>,
) {
    // Focus regained within 200 ms keeps the picker open, because focus is rechecked only after
    // the wait.
    delay(CLOSE_GRACE_MS)
    if (!focused.value) {
        expanded.value = false
        typing.value = null
    }
}
