package com.dratetor.gen2.ui.data

/** A table screen row for the Export table/composite data modal. */
data class ExportScreen(
    val kind: String,
    val name: String,
    val label: String,
    /** Only composite screens set this. */
    val importable: Boolean = false,
) {
    companion object {
        /** A table row — never importable. */
        fun table(name: String, label: String): ExportScreen = ExportScreen("table", name, label)

        fun composite(name: String, label: String, importable: Boolean): ExportScreen =
            ExportScreen("composite", name, label, importable)
    }
}
