package com.dratetor.gen2.ui.dashboards

/**
 * A time range as Grafana writes it: each end a relative expression ("now-7d", "now/M", "now")
 * or plain epoch ms, resolved by [resolveRange] when the board is loaded.
 */
data class GrafanaRange(val from: String, val to: String)
