package com.dratetor.gen2.ui.daybook

import androidx.compose.runtime.MutableState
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
    val tab: String? by tabDelegate
    val period: Period by periodDelegate
    val datedBy: DatedBy by datedByDelegate
    val createdBy: String by createdByDelegate
    var error: String? by errorDelegate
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
        error = null
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the catch below never reports it as a print error.
        throw cause
    } catch (cause: Exception) {
        error = cause.message ?: "The Day Book could not be printed."
    } finally {
        // Runs on success, failure and cancellation alike.
        printing.value = false
    }
}
