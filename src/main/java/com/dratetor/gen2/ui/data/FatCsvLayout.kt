package com.dratetor.gen2.ui.data

/** FatCsv layout — "Long" or "Stacked". */
enum class FatCsvLayout(val wire: String, val label: String) {
    LONG("long", "Long"),
    STACKED("stacked", "Stacked"),
}
