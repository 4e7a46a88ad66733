package com.dratetor.gen2.ui.keys

import androidx.compose.ui.geometry.Rect

/**
 * One control on a layer. Pressing its slot key runs [activate].
 */
class ShortcutControl internal constructor() {
    /** Fixed slot for this control, if any. */
    internal var fixedKey: Int? = null
    internal var action: ShortcutAction? = null
    internal var enabled = true
    internal var textEntry = false
    internal var role = ShortcutRole.BUTTON
    internal var required = false
    internal var bounds: Rect? = null
    /**
     * Defaults to a no-op, so activating a control before it is configured does nothing.
     */
    internal var activate: () -> Unit = {}
}
