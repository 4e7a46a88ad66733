package com.dratetor.gen2.ui.keys

/**
 * Keyboard shortcut settings: the number of menu keys.
 */
data class ShortcutKeys(val menuKeys: Int)
