package com.dratetor.gen2.ui.crud

import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.data.ExportScreen
import com.dratetor.gen2.ui.data.RecordFile
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.data.TransferApi
import com.dratetor.gen2.ui.data.download

/**
 * Downloads [file] for the record [pid], showing a server failure as a [Notices]
 * message instead of crashing.
 */
internal suspend fun recordMoreDownload(
  api: TransferApi,
  screen: ExportScreen,
  pid: String,
  file: RecordFile,
  notices: Notices?,
) {
  try {
    api.download(screen, pid, file)
  } catch (e: ServerException) {
    // With null notices the failure is silently dropped; a null message shows an empty notice.
    notices?.show(e.message.orEmpty())
  }
}
