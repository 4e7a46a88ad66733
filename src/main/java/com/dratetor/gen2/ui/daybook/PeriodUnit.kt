package com.dratetor.gen2.ui.daybook

/** The unit a period spans. */
enum class PeriodUnit(val label: String) {
    /**
     * DAY is the unit any unmatched menu choice opens in.
     */
    DAY("Day"),
    WEEK("Week"),
    MONTH("Month"),
    CUSTOM("Custom"),
}
