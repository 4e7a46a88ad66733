package com.dratetor.gen2.ui.scout

/** A starting table on offer, and whether there is more behind it. */
data class StartTable(val entity: String, val label: String, val more: Boolean)
