package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.dashboards.DashboardSpec

/**
 * Each key repeats its spec's name.
 */
val dashboardSpecs: Map<String, DashboardSpec> = mapOf(
    "CompanyCalendar" to DashboardSpec(name = "CompanyCalendar", label = "Company calendar"),
)
