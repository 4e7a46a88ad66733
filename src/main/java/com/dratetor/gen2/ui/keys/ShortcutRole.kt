package com.dratetor.gen2.ui.keys

/** Kind of control a shortcut belongs to. */
enum class ShortcutRole { BUTTON, TEXT, FIELD }
