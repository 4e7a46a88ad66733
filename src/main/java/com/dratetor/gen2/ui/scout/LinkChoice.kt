package com.dratetor.gen2.ui.scout

/** A relationship link: its [path], display [label], [target] and whether it leads to [many]. */
data class LinkChoice(val path: String, val label: String, val target: String, val many: Boolean)
