package com.dratetor.gen2.ui.dashboards

/**
 * A Grafana dashboard. [from]/[to] are an optional default time range (a Grafana
 * relative like "now-3h", or any expression [resolveRange] understands); null means
 * the dashboard uses its own default.
 */
data class DashboardSpec(
    val name: String,
    val label: String,
    val from: String? = null,
    val to: String? = null,
    val ranged: Boolean = true,
)
