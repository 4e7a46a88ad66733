/*
 * Calls the optional stop callback on dispose; a null callback does nothing.
 */
package com.dratetor.gen2.ui.keys

import androidx.compose.runtime.DisposableEffectResult

internal class StopOnDispose(private val stop: (() -> Unit)?) : DisposableEffectResult {
    override fun dispose() { stop?.invoke() }
}
