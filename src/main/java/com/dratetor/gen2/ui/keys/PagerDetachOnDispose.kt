package com.dratetor.gen2.ui.keys

import androidx.compose.runtime.DisposableEffectResult

/**
 * Give the pager back when the window goes away. It only comes off the
 * layer if this exact proxy is still on it.
 */
internal class PagerDetachOnDispose(private val layer: ShortcutLayer, private val proxy: Pager) :
    DisposableEffectResult {
    override fun dispose() {
        // Identity check: a proxy attached since by a newer window stays on.
        if (layer.pager === proxy) layer.pager = null
    }
}
