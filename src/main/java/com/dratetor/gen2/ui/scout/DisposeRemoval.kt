package com.dratetor.gen2.ui.scout

import androidx.compose.runtime.DisposableEffectResult

/**
 * Runs the given removal when the effect is disposed.
 *
 * @param removal What to run on dispose
 */
class DisposeRemoval(private val removal: () -> Unit) : DisposableEffectResult {
    /**
     * Compose calls this once, when the effect leaves or its keys change.
     */
    override fun dispose() = removal()
}
