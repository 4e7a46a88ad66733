package com.dratetor.gen2.ui.daybook

/**
 * The unit the period opens in, from the menu's choice.
 */
fun openingUnit(spec: DayBookSpec): PeriodUnit = when (spec.opens) {
    "week" -> PeriodUnit.WEEK
    "month" -> PeriodUnit.MONTH
    else -> PeriodUnit.DAY
}
