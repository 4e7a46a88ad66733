package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.data.ServerException

/**
 * Runs [report] for the row [rowId] over [range]; a server error is shown as
 * a notice.
 */
internal suspend fun runReport(
    reports: ReportRunner,
    report: CompositeReport,
    rowId: String,
    range: ReportRange?,
    notices: Notices?,
) {
    try {
        reports.run(report.code, rowId, report.format, range)
    } catch (e: ServerException) {
        // With no notices the server error is dropped silently.
        notices?.show(e.message ?: "")
    }
}
