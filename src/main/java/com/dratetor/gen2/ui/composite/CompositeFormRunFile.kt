package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.data.ExportScreen
import com.dratetor.gen2.ui.data.RecordFile
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.data.TransferApi
import com.dratetor.gen2.ui.data.download

/**
 * Downloads [file] of the record [rootId] through the composite's export
 * screen; a server error is shown as a notice.
 */
internal suspend fun runFile(
    api: TransferApi,
    spec: CompositeSpec,
    rootId: String,
    file: RecordFile,
    notices: Notices?,
) {
    // Only ServerException becomes a notice. Other failures propagate to the caller.
    try {
        val record = ExportScreen.composite(
            spec.name,
            spec.menuLabel,
            spec.importable,
        )
        api.download(record, rootId, file)
    } catch (e: ServerException) {
        // With no notices the error is dropped. A null message shows as empty text.
        notices?.show(e.message ?: "")
    }
}
