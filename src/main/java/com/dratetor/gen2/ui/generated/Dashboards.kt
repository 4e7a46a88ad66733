package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.dashboards.DashboardSpec

/**
 * Each key repeats its spec's id; the calendar is not the default.
 */
val dashboardSpecs: Map<String, DashboardSpec> = mapOf(
    "CompanyCalendar" to DashboardSpec(id = "CompanyCalendar", title = "Company calendar", default = false),
)
