package com.dratetor.gen2.ui.keys

/** The footer action a control carries. */
enum class ShortcutAction { SAVE, CANCEL }
