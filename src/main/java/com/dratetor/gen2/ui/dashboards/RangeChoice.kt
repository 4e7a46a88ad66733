package com.dratetor.gen2.ui.dashboards

/** One time-range choice: [range] null is the dashboard's own default range. */
data class RangeChoice(val key: String, val label: String, val range: GrafanaRange?)
