/*
 * Draws the day book's period controls: a step navigator, a Today button, a period-unit selector
 * and a "more" menu with an entered-dates toggle and PDF or CSV export. Shared state lives in
 * DayBookViewModel properties, passed in as separate delegate parameters, and in two MutableState
 * flags: one for the custom-range prompt and one for a PDF in progress. Every handler that changes
 * the period or dating writes the new value first and then calls restart, so the reload reads it.
 * A custom range takes two steps: one control raises the prompt, and pickCustomPeriod later
 * applies the range.
 */
package com.dratetor.gen2.ui.daybook

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.MoreItem
import com.dratetor.gen2.ui.common.MoreMenu
import com.dratetor.gen2.ui.composite.ReportRunner
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

/** Starts the listing again from its first row. */
private fun resetOffset(offsetDelegate: DayBookViewModel) {
    offsetDelegate.offset = 0
}

/** Applies a custom from–to range, reloads and closes the range prompt. */
private fun pickCustomPeriod(
    restart: () -> Unit,
    periodDelegate: DayBookViewModel,
    askingDelegate: MutableState<Boolean>,
    from: LocalDate,
    to: LocalDate,
) {
    // The period must be stored before restart runs, or the reload would still use the old range.
    periodDelegate.period = Period(PeriodUnit.CUSTOM, from, to)
    restart()
    // The prompt closes only after the new range is in place and the reload has been started.
    askingDelegate.value = false
}

/**
 * Links the navigator to the shared period, so each step forward or back replaces the period with
 * step(dir) and reloads.
 */
@Composable
private fun dayBookNavigator(
    phone: Boolean,
    askingDelegate: MutableState<Boolean>,
    periodDelegate: DayBookViewModel,
    restart: () -> Unit,
    modifier: Modifier,
) {
    // Remembering onAsk with askingDelegate as its key keeps the same lambda across recompositions
    // while the same state object is passed in.
    PeriodNavigator(
        period = periodDelegate.period,
        phone = phone,
        onStep = { dir ->
            periodDelegate.period = periodDelegate.period.step(dir)
            restart()
        },
        onAsk = remember(askingDelegate) { { askingDelegate.value = true } },
        modifier = modifier,
    )
}

/**
 * Several parameters share the DayBookViewModel type, and each handler reads or writes only the
 * property its name points to.
 */
@Composable
private fun dayBookControls(
    today: LocalDate,
    phone: Boolean,
    restart: () -> Unit,
    periodDelegate: DayBookViewModel,
    askingDelegate: MutableState<Boolean>,
    enteredDelegate: DayBookViewModel,
    datedByDelegate: DayBookViewModel,
    scope: CoroutineScope,
    printingDelegate: MutableState<Boolean>,
    reports: ReportRunner,
    spec: DayBookSpec,
    tabDelegate: DayBookViewModel,
    createdByDelegate: DayBookViewModel,
    errorDelegate: DayBookViewModel,
    pageDelegate: DayBookViewModel,
    units: Boolean,
) {
    // On phones, only 8 dp of horizontal padding is used, so the button fits beside the narrower
    // selector.
    val edge = if (phone) PaddingValues(horizontal = 8.dp) else ButtonDefaults.ContentPadding
    // Moves the period so it surrounds today. The button is disabled while the current period
    // already holds today, so a click always changes something.
    OutlinedButton(
        onClick = {
            periodDelegate.period = periodDelegate.period.around(today)
            restart()
        },
        enabled = !periodDelegate.period.holds(today),
        contentPadding = edge,
    ) { Text("Today") }
    // Option values are enum names, and onChange turns one back into a unit with valueOf.
    SelectField(
        label = "Period",
        value = periodDelegate.period.unit.name,
        options = PeriodUnit.entries.map { SelectOption(it.name, it.label) },
        onChange = {
            if (it == "CUSTOM") {
                // CUSTOM leaves the period unchanged here. It only raises the prompt, and no
                // reload happens until a range is picked.
                askingDelegate.value = true
            } else {
                // Any other unit is rebuilt around the current anchor, so switching units keeps
                // the same reference date.
                periodDelegate.period = Period(PeriodUnit.valueOf(it), periodDelegate.period.anchor)
                restart()
            }
        },
        modifier = Modifier.width(if (phone) 120.dp else 136.dp),
        optionLabelStyle = if (phone) MaterialTheme.typography.bodyMedium else null,
    )
    // Export and the entered-dates toggle live behind a "more" menu.
    MoreMenu(
        items =
            listOf(
                MoreItem(
                    "Entered dates",
                    checked = enteredDelegate.entered,
                    onClick = {
                        enteredDelegate.entered = !enteredDelegate.entered
                        if (
                            !enteredDelegate.entered &&
                            datedByDelegate.datedBy == DatedBy.ENTERED
                        ) {
                            // Hiding entered dates while rows are dated by ENTERED falls back to
                            // DATE. Otherwise the list would stay dated by a field that is no
                            // longer shown.
                            datedByDelegate.datedBy = DatedBy.DATE
                            // A reload happens only in this fallback case. Simply toggling the
                            // flag does not reload.
                            restart()
                        }
                    },
                ),
                MoreItem(
                    "Export",
                    children =
                        listOf(
                            MoreItem(
                                "PDF",
                                disabled = printingDelegate.value,
                                onClick = {
                                    printingDelegate.value = true
                                    scope.launch {
                                        // The printing flag is raised before the coroutine starts,
                                        // which disables the PDF item against repeat clicks. The
                                        // flag and the error setter are both handed to exportPdf.
                                        exportPdf(
                                            reports,
                                            spec,
                                            tabDelegate.tab,
                                            periodDelegate.period,
                                            datedByDelegate.datedBy,
                                            createdByDelegate.createdBy,
                                            errorDelegate::error,
                                            printingDelegate,
                                        )
                                    }
                                },
                            ),
                            MoreItem(
                                "CSV",
                                disabled = pageDelegate.page == null,
                                onClick = {
                                    pageDelegate.page?.let {
                                        // This export runs synchronously from the loaded page, so
                                        // it covers only the rows on screen. It is skipped when no
                                        // page has loaded yet.
                                        exportTab(
                                            spec,
                                            tabDelegate.tab,
                                            periodDelegate.period,
                                            it,
                                            units,
                                            enteredDelegate.entered,
                                        )
                                    }
                                },
                            ),
                        ),
                    note = "PDF: the whole period, up to its first 1000 rows. " +
                        "CSV: the rows on this page.",
                ),
            ),
    )
}
