/*
 * Turns dashboard default ranges and Grafana-style relative expressions into range choices and
 * epoch milliseconds. choicesFor builds the choice list for a dashboard, and resolveRange converts
 * an expression to epoch ms. resolveRange handles offsets with REL and UNIT_MS, and hands local
 * day, month or year starts to startOfLocal through ROUND.
 */
package com.dratetor.gen2.ui.dashboards

import com.dratetor.gen2.ui.format.nowMillis

/** Quick-range presets. */
val QUICK_RANGES: List<RangeChoice> = listOf(
    RangeChoice("now-24h", "Last 24 hours", GrafanaRange("now-24h", "now")),
    RangeChoice("now-7d", "Last 7 days", GrafanaRange("now-7d", "now")),
    RangeChoice("now-2w", "Last 2 weeks", GrafanaRange("now-2w", "now")),
    RangeChoice("now-30d", "Last 30 days", GrafanaRange("now-30d", "now")),
    RangeChoice("now-90d", "Last 90 days", GrafanaRange("now-90d", "now")),
    RangeChoice("now/d", "Today so far", GrafanaRange("now/d", "now")),
    RangeChoice("now/M", "This month so far", GrafanaRange("now/M", "now")),
    RangeChoice("now/y", "This year so far", GrafanaRange("now/y", "now")),
)

const val CUSTOM = "custom"

/**
 * The options for [dashboard] plus its starting key. The dashboard's own default
 * leads the choices unless it is itself a quick range.
 */
fun choicesFor(dashboard: DashboardSpec): Pair<List<RangeChoice>, String> {
    // The range is null unless both from and to are set.
    val grafanaRange = dashboard.from?.let { from ->
        dashboard.to?.let { to -> GrafanaRange(from, to) }
    }
    // For example, from "now-7d" to "now" equals a preset, so the presets come back unchanged with
    // key "now-7d".
    QUICK_RANGES.firstOrNull { it.range == grafanaRange }?.let { return QUICK_RANGES to it.key }
    val own = RangeChoice(
        "default",
        grafanaRange?.let { "${it.from} to ${it.to}" } ?: "Dashboard default",
        grafanaRange,
    )
    return listOf(own) + QUICK_RANGES to own.key
}

/** A Grafana relative expression (or plain epoch ms) in epoch ms, resolved against [now]. */
fun resolveRange(expression: String, now: Long = nowMillis()): Long? {
    // Text of digits only is read as epoch ms, and toLongOrNull gives null on overflow.
    if (expression.isNotEmpty() && expression.all(Char::isDigit)) return expression.toLongOrNull()
    if (expression == "now") return now
    // For example, "now-2h" gives now minus 2 × 3,600,000.
    REL.matchEntire(expression)?.let { match ->
        return now - match.groupValues[1].toLong() * UNIT_MS.getValue(match.groupValues[2][0])
    }
    ROUND.matchEntire(expression)?.let { match ->
        return startOfLocal(now, match.groupValues[1])
    }
    return null
}

private val REL = Regex("""^now-(\d+)([smhdw])$""")
private val ROUND = Regex("""^now/([dMy])$""")

private val UNIT_MS = mapOf(
    's' to 1_000L, 'm' to 60_000L, 'h' to 3_600_000L,
    'd' to 86_400_000L, 'w' to 604_800_000L,
)
