@file:JvmName("MenuSpecKt")

package com.dratetor.gen2.ui.menu

/** Checkpoint that must also be held for assistant screens to be offered. */
const val AI_CONNECT = "AI_CONNECT"

/** Section key for the synthesized Expert Mode group. */
const val EXPERT_SECTION = "__expert"

/** Display label for the synthesized Expert Mode group. */
const val EXPERT_LABEL = "EXPERT MODE"

/** Name of the settings group. */
const val SETTINGS_GROUP = "settings"
