package com.dratetor.gen2.ui.components

import com.dratetor.gen2.ui.composite.lines.LineRow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** Every screen the actor may grant, each with the levels worth offering. */
internal const val GRANTABLE_SCREENS_QUERY = """query GrantableScreens {
  grantableScreens {
    code
    pid
    label
    kind
    levels {
      level
      codes
    }
  }
}"""

/** The screen code a grant's line carries. */
internal const val SCREEN_FIELD = "fcp"

/** The level a grant's line carries. */
internal const val LEVEL_FIELD = "level"

/** The name of the master group. */
internal const val MASTER_GROUP = "MASTER"

/** How the grantable screens are grouped on the page, by kind. */
val GRANT_GROUPS: List<GrantGroup> = listOf(
    GrantGroup("Screens", setOf(GrantKind.COMPOSITE, GrantKind.DASHBOARD)),
    GrantGroup(
        "Table screens", setOf(GrantKind.TABLE, GrantKind.LINK),
        "Shown only to members who turn on expert mode on My Details.", true
    ),
    GrantGroup(
        "Other permissions", setOf(GrantKind.CHECKPOINT),
        "Permissions no screen stands for. The box means allowed.", true
    ),
)

/** The text of a primitive field, or null when it is missing, JSON null or not a primitive. */
private fun JsonObject.text(name: String): String? =
    (this[name] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

/**
 * Reads the rows of the grantable screens query; rows of an unknown kind and
 * levels of an unknown name are skipped.
 */
fun grantableScreens(rows: JsonArray?): List<GrantableScreen> =
    (rows ?: emptyList()).mapNotNull { element ->
        val row = element as? JsonObject ?: return@mapNotNull null
        // A row whose kind is missing or names no GrantKind entry is dropped whole, not kept with
        // a default kind.
        val kind = GrantKind.entries.find { it.name == row.text("kind") } ?: return@mapNotNull null
        val levels = ((row["levels"] as? JsonArray) ?: emptyList()).mapNotNull { level ->
            val entry = level.jsonObject
            val name = GrantLevel.entries.find { it.name == entry.text("level") } ?: return@mapNotNull null
            name to ((entry["codes"] as? JsonArray) ?: emptyList()).mapNotNull {
                (it as? JsonPrimitive)?.contentOrNull
            }
        }
        // A missing code or label becomes an empty string, but a missing pid stays null.
        GrantableScreen(row.text("code") ?: "", row.text("pid"), row.text("label") ?: "", kind, levels)
    }

/**
 * The level [screen] holds in [rows]: the last line for its pid, unless that
 * line is removed. For the master group it is the highest level offered.
 */
fun levelOf(screen: GrantableScreen, rows: List<LineRow>, master: Boolean): GrantLevel? {
    // Master holds every screen at the last level offered, or none if it offers no levels.
    if (master) return screen.levels.lastOrNull()?.first
    val pid = screen.pid ?: return null
    return rows
        .lastOrNull { it.value(SCREEN_FIELD) == pid }
        ?.let { line -> if (line.removed) null else GrantLevel.entries.find { it.name == line.value(LEVEL_FIELD) } }
}

/**
 * Sets the grant for [pid] to [next], or takes it away when [next] is null.
 * A screen without a line gets a new one keyed by [newKey].
 */
fun withGrant(rows: List<LineRow>, pid: String, next: GrantLevel?, newKey: () -> Int): List<LineRow> {
    // The last line for the pid is the one edited, the same line levelOf reads.
    val position = rows.indexOfLast { it.value(SCREEN_FIELD) == pid }
    if (position < 0) {
        // Taking away a grant that has no line leaves rows unchanged and calls no newKey.
        return if (next == null) rows else {
            val row = LineRow(
                key = newKey(),
                values = mapOf(SCREEN_FIELD to pid, LEVEL_FIELD to next.name)
            )
            rows + row
        }
    }
    val row = rows[position]
    // A saved line (one with a pid) is marked removed; an unsaved one is dropped.
    val landed = when {
        // Granting again clears the removed mark, so the saved line is reused rather than
        // duplicated.
        next != null -> row.copy(removed = false, values = row.values + (LEVEL_FIELD to next.name))
        row.pid.isNotEmpty() -> row.copy(removed = true)
        else -> null
    }
    return if (landed == null) rows.filterIndexed { i, _ -> i != position }
    else rows.mapIndexed { i, r -> if (i == position) landed else r }
}

/**
 * Ticking a level the screen does not yet reach grants it; ticking one it
 * already holds steps the grant down to the level below, or removes it.
 */
fun toggled(rows: List<LineRow>, screen: GrantableScreen, level: GrantLevel, newKey: () -> Int): List<LineRow> {
    val pid = screen.pid ?: return rows
    val held = levelOf(screen, rows, master = false)
    // Relies on GrantLevel being declared from lowest to highest.
    val landed = if (held == null || held.ordinal < level.ordinal) level
    else if (level.ordinal == 0) null else GrantLevel.entries[level.ordinal - 1]
    return withGrant(rows, pid, landed, newKey)
}

/** The lines not removed whose screen is not among the pids of [screens]. */
fun staleGrants(rows: List<LineRow>, screens: List<GrantableScreen>): List<LineRow> {
    val reachable = screens.mapNotNull { it.pid }.toSet()
    return rows.filter { !it.removed && it.value(SCREEN_FIELD) !in reachable }
}

/** Whether [screen]'s label or code contains [term], ignoring case; a blank term matches all. */
fun matches(screen: GrantableScreen, term: String): Boolean {
    val wanted = term.trim().lowercase()
    return wanted.isEmpty()
        || screen.label.lowercase().contains(wanted)
        || screen.code.lowercase().contains(wanted)
}
