package com.dratetor.gen2.ui.keys

import androidx.compose.runtime.DisposableEffectResult

/** Pops this screen's layer from the host when disposed. */
internal class LayerPopOnDispose(private val host: ShortcutHost, private val layer: ShortcutLayer) :
    DisposableEffectResult {
    /**
     * Passes this layer itself, so the host knows which screen left.
     */
    override fun dispose() = host.pop(layer)
}
