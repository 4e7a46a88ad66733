package com.dratetor.gen2.ui.data

/** The file formats offered for one record's download. */
enum class RecordFile(val label: String) {
    PDF("PDF"),
    /**
     * Maps to FatCsvLayout.LONG, and STACKED to STACKED, in download.
     */
    CSV_LONG("CSV (Long)"),
    CSV_STACKED("CSV (Stacked)"),
}
