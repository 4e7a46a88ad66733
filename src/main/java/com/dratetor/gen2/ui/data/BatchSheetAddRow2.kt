package com.dratetor.gen2.ui.data

// Appends one empty row to the sheet.
private class BatchSheetAddRow2(private val receiver: SheetModel) : () -> Unit {
    /**
     * Same wrapper: lets addRow stand wherever a () -> Unit callback is expected.
     */
    override fun invoke() {
        receiver.addRow()
    }
}
