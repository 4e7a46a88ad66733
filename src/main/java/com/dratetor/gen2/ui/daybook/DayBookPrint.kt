package com.dratetor.gen2.ui.daybook

import androidx.compose.runtime.MutableState
import kotlin.reflect.KMutableProperty0
import com.dratetor.gen2.ui.composite.ReportRunner
import java.util.concurrent.CancellationException

/**
 * Opens the Day Book's print PDF for the current filters. A success clears
 * the error, a failure shows it, and [printing] is reset either way.
 */
internal suspend fun printDayBook(
    runner: ReportRunner,
    spec: DayBookSpec,
    tabDelegate: DayBookViewModel,
    periodDelegate: DayBookViewModel,
    datedByDelegate: DayBookViewModel,
    createdByDelegate: DayBookViewModel,
    errorDelegate: DayBookViewModel,
    printing: MutableState<Boolean>,
) {
    val tab: String = tabDelegate.tab
    val period: Period = periodDelegate.period
    val datedBy: DatedBy = datedByDelegate.datedBy
    val createdBy: String = createdByDelegate.createdBy
    try {
        // An empty createdBy means no person filter and is sent as null.
        runner.open(
            dayBookPdfUrl(
                spec,
                tab,
                period,
                datedBy,
                createdBy.ifEmpty { null },
            ),
            "day-book.pdf",
        )
        errorDelegate.error = null
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the catch below never reports it as a print error.
        throw cause
    } catch (cause: Exception) {
        errorDelegate.error = cause.message ?: "The Day Book could not be printed."
    } finally {
        // Runs on success, failure and cancellation alike.
        printing.value = false
    }
}

/**
 * Opens the Day Book's PDF for these filters: the whole period, up to its first 1000 rows. The
 * entered dates and the units column follow the screen, so the paper matches what is on show.
 */
internal suspend fun ReportRunner.print(
    spec: DayBookSpec,
    tab: String,
    period: Period,
    datedBy: DatedBy,
    createdBy: String?,
    entered: Boolean,
    units: Boolean,
) {
    val shown = (if (entered) "&entered=true" else "") + (if (units) "&units=true" else "")
    open(dayBookPdfUrl(spec, tab, period, datedBy, createdBy) + shown, "day-book.pdf")
}

/**
 * The PDF export of the "more" menu: prints for the given filters, writes a failure to [error]
 * (or clears it on success) and lowers [printing] however it ends.
 */
internal suspend fun exportPdf(
    reports: ReportRunner,
    spec: DayBookSpec,
    tab: String,
    period: Period,
    datedBy: DatedBy,
    createdBy: String,
    error: KMutableProperty0<String?>,
    printing: MutableState<Boolean>,
) {
    try {
        // An empty createdBy means no person filter and is sent as null.
        reports.open(dayBookPdfUrl(spec, tab, period, datedBy, createdBy.ifEmpty { null }), "day-book.pdf")
        error.set(null)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        error.set(cause.message ?: "The Day Book could not be printed.")
    } finally {
        printing.value = false
    }
}
