package com.dratetor.gen2.ui.data

// Appends one empty row to the sheet.
private class BatchSheetAddRow1(private val receiver: SheetModel) : () -> Unit {
    /**
     * Wraps the sheet's addRow so it can be passed as a () -> Unit callback.
     */
    override fun invoke() {
        receiver.addRow()
    }
}
