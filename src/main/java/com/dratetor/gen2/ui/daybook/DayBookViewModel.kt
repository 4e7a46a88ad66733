package com.dratetor.gen2.ui.daybook

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import kotlinx.datetime.LocalDate

class DayBookViewModel(spec: DayBookSpec, today: LocalDate) : ViewModel() {
    /** Counts reads. */
    var reads = 0

    /**
     * Throws when the spec has no tabs, so every book needs at least one.
     */
    var tab by mutableStateOf(spec.tabs.first().label)

    var period by mutableStateOf(Period(openingUnit(spec), today))

    var datedBy by mutableStateOf(DatedBy.DATE)

    var entered by mutableStateOf(false)
    var createdBy by mutableStateOf("")
    /**
     * Part of the question, so paging alone marks the shown page stale while a read is loading.
     */
    var offset by mutableStateOf(0)

    /**
     * Null until a page has been read.
     */
    var page by mutableStateOf<DayBookPage?>(null)

    /** The question [page] answers. */
    var answered by mutableStateOf<DayBookQuestion?>(null)

    var error by mutableStateOf<String?>(null)

    var loading by mutableStateOf(false)

    var cancelledOpen by mutableStateOf(false)

    var people by mutableStateOf<List<DayBookPerson>?>(null)

    /** Everything a read depends on. */
    val question: DayBookQuestion
        get() = DayBookQuestion(tab, period, datedBy, createdBy, offset)

    /** A read is in flight and the page shown answers a different question. */
    val stale: Boolean get() = loading && page != null && answered != question
}

/**
 * The unit the period opens in, from the menu's choice.
 */
fun openingUnit(spec: DayBookSpec): PeriodUnit = when (spec.opens) {
    "week" -> PeriodUnit.WEEK
    "month" -> PeriodUnit.MONTH
    else -> PeriodUnit.DAY
}
