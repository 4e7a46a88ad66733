package com.dratetor.gen2.ui.keys

import androidx.compose.ui.input.key.KeyEvent

/** Passes previewed key events to the host for this layer. */
internal class KeyPreview(private val host: ShortcutHost, private val layer: ShortcutLayer) : (KeyEvent) -> Boolean {
    /**
     * Returns the host's answer unchanged, tied to this screen's layer.
     */
    override fun invoke(event: KeyEvent): Boolean = host.onPreviewKey(event, layer)
}
