package com.dratetor.gen2.ui.flow

import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.crud.rowLabel
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Named line colours, each a pair of ARGB values.
val FLOW_COLOURS: Map<String, Pair<Long, Long>> =
        mapOf(
                "teal" to (0xFF0F8A68L to 0xFF4FD1A8L),
                "purple" to (0xFF6A5FD6L to 0xFFA9A2F2L),
                "coral" to (0xFFC7502AL to 0xFFF29A7AL),
                "blue" to (0xFF1F6FC0L to 0xFF7DB6F0L),
                "amber" to (0xFFA86A0EL to 0xFFF2B455L),
                "pink" to (0xFFB8416CL to 0xFFF09AB8L),
        )

// Where a screen sits in the flow, or null when it isn't part of it.
fun locate(flow: FlowSpec, screen: String): FlowPosition? {
    // The trunk is searched before branches and spurs, so a screen listed in more than one place
    // resolves to its trunk position.
    flow.stations.indexOfFirst { it.screen == screen }
            .takeIf { it >= 0 }
            ?.let {
                return FlowPosition(-1, it)
            }
    flow.branches.forEachIndexed { b, branch ->
        branch.indexOfFirst { it.screen == screen }
                .takeIf { it >= 0 }
                ?.let {
                    return FlowPosition(b, it)
                }
    }
    flow.spurs.forEachIndexed { s, spur ->
        spur.stations.indexOfFirst { it.screen == screen }.takeIf { it >= 0 }?.let {
            return FlowPosition(-1, it, s)
        }
    }
    return null
}

private fun stationAt(flow: FlowSpec, at: FlowPosition): FlowStation =
        when {
            // Spur positions also carry branch -1, so the spur test must come before the trunk
            // test.
            at.spur >= 0 -> flow.spurs[at.spur].stations[at.index]
            at.branch < 0 -> flow.stations[at.index]
            else -> flow.branches[at.branch][at.index]
        }

// Index of the trunk station a spur leaves from, or -1.
private fun leaves(flow: FlowSpec, spur: FlowSpur): Int =
        flow.stations.indexOfFirst { it.screen == spur.from }

// The stations before a position, in travel order; a spur chains from the
// trunk station it leaves.
private fun before(flow: FlowSpec, at: FlowPosition): List<FlowStation> =
        if (at.spur >= 0) {
            val spur = flow.spurs[at.spur]
            flow.stations.take(leaves(flow, spur) + 1) + spur.stations.take(at.index)
        } else if (at.branch < 0) flow.stations.take(at.index)
        else flow.stations + flow.branches[at.branch].take(at.index)

// The pid a station's row links to through its link field. Null when there
// is no row, no link, or no pid to follow.
fun linkedPid(station: FlowStation, row: JsonObject?): String? =
        station.link?.let { row?.get(it) as? JsonObject }?.pid()?.ifEmpty { null }

// Reads what each station of the flow should show, starting from `screen`:
// first up the chain one linked row at a time, then forward from every
// station already read, with branches and spurs read concurrently.
suspend fun walk(
        flow: FlowSpec,
        screen: String,
        row: JsonObject?,
        fromId: String?,
        offered: (String) -> Boolean,
        reader: FlowReader,
): Map<String, StationRead> {
    val reads = mutableMapOf<String, StationRead>()
    val at = locate(flow, screen) ?: return reads
    val here = stationAt(flow, at)
    reads[here.screen] =
            StationRead(
                    rows = row?.let(::listOf).orEmpty(),
                    more = 0,
                    parents = null,
                    hidden = false,
                    skipped = false,
                    here = if (row == null) Here.NEW else Here.ROW,
            )

    // Walk up the chain above `screen`, following each station's own link.
    // Once a station is hidden or missing, everything above it is hidden too.
    val path = before(flow, at)
    // With no row yet, `fromId` stands for the pid of the station directly above. Otherwise the
    // chain starts from the current row's own link.
    var stationPid = if (row == null) fromId else linkedPid(here, row)
    var after = here.screen
    var hidden = false
    for (station in path.asReversed()) {
        val pid = stationPid
        if (!hidden && offered(station.screen)) {
            // A missing pid leaves `stationPid` null, so every offered station further up is
            // marked skipped as well. Stations that are not offered are still marked hidden.
            if (pid == null) {
                reads[station.screen] =
                        StationRead(null, 0, null, hidden = false, skipped = true)
                continue
            }
            val found = reader.row(station, pid)
            if (found == null) {
                hidden = true
                reads[station.screen] =
                        StationRead(null, 0, null, hidden = true, skipped = false)
                continue
            }
            reads[station.screen] =
                    StationRead(listOf(found), 0, null, hidden = false, skipped = false)
            // The station just below, which starts as the current screen, gets this row as its
            // only parent. `copy` keeps its `here` marker.
            reads[after] = reads.getValue(after).copy(parents = listOf(found))
            after = station.screen
            stationPid = linkedPid(station, found)
        } else {
            hidden = true
            reads[station.screen] =
                    StationRead(null, 0, null, hidden = true, skipped = false)
        }
    }

    val own = Parents.Rows(row?.let(::listOf).orEmpty())
    // `coroutineScope` returns only after every async has finished, so `reads` is complete by the
    // return.
    coroutineScope {
        when {
            at.spur >= 0 -> {
                val spur = flow.spurs[at.spur]
                // The trunk past the spur's origin carries on from the origin's read.
                val from = leaves(flow, spur)
                // The trunk runs before any async starts. Branches need its end, and other spurs
                // look up their origins through `walkParentsAt`, which must see these reads.
                val end = walkForward(offered, reads, reader, flow.stations.drop(from + 1), reads.walkParentsAt(flow.stations[from].screen))
                (listOf(async { WalkSpurRest(spur, at, own, offered, reads, reader)() }) +
                                flow.branches.map { branch -> async { WalkBranch(branch, end, offered, reads, reader)() } } +
                                flow.spurs.filterIndexed { s, _ -> s != at.spur }.map { other ->
                                    async { WalkSpur(other, reads, offered, reader)() }
                                })
                        .awaitAll()
            }
            at.branch < 0 -> {
                // The trunk continues from the current row; branches chain from
                // wherever it read to, and spurs from the stations they leave.
                val end = walkForward(offered, reads, reader, flow.stations.drop(at.index + 1), own)
                (flow.branches.map { branch -> async { WalkBranch(branch, end, offered, reads, reader)() } } +
                                flow.spurs.map { spur -> async { WalkSpur(spur, reads, offered, reader)() } })
                        .awaitAll()
            }
            else -> {
                // Every other branch reads under the trunk's end; the current
                // branch continues from the current row.
                val forkParents = reads.walkParentsAt(flow.stations.last().screen)
                (flow.branches.mapIndexed { index, branch ->
                                    async { WalkFork(index, at, branch, own, forkParents, offered, reads, reader)() }
                                } + flow.spurs.map { spur -> async { WalkSpur(spur, reads, offered, reader)() } })
                        .awaitAll()
            }
        }
    }

    return reads
}

// Reads a chain forward in travel order, each station from the rows of
// the one before it, recording each station's read in `reads`, and returns
// what the chain ended on.
internal suspend fun walkForward(
        offered: (String) -> Boolean,
        reads: MutableMap<String, StationRead>,
        reader: FlowReader,
        chain: List<FlowStation>,
        start: Parents,
): Parents {
    var parents = start
    for ((i, station) in chain.withIndex()) when {
        parents == Parents.Hidden || !offered(station.screen) -> {
            parents = Parents.Hidden
            reads[station.screen] =
                    StationRead(null, 0, null, hidden = true, skipped = false)
        }
        parents == Parents.Skipped -> {
            reads[station.screen] =
                    StationRead(null, 0, null, hidden = false, skipped = true)
        }
        // A progress station that ends a chain reads no rows of its own. It keeps the previous
        // station's rows as parents and is judged from their fields. The cast holds because
        // the Hidden and Skipped cases match first.
        station.progress != null && i == chain.lastIndex -> {
            reads[station.screen] =
                    StationRead(
                            null,
                            0,
                            (parents as Parents.Rows).rows,
                            hidden = false,
                            skipped = false
                    )
        }
        else -> {
            val rows = (parents as Parents.Rows).rows
            // An empty parent list never reaches the reader. It gives an empty, visible read
            // rather than a hidden one.
            val linked: LinkedRows? = if (rows.isEmpty()) LinkedRows(emptyList(), 0) else reader.linked(station, rows)
            if (linked == null) {
                parents = Parents.Hidden
                reads[station.screen] =
                        StationRead(null, 0, null, hidden = true, skipped = false)
            } else {
                reads[station.screen] =
                        StationRead(
                                linked.rows,
                                linked.more,
                                rows,
                                hidden = false,
                                skipped = false
                        )
                parents = Parents.Rows(linked.rows)
            }
        }
    }
    return parents
}

// What a station already read to, as the parents of the stations after it.
internal fun Map<String, StationRead>.walkParentsAt(screen: String): Parents {
    // A station with no read counts as hidden for everything after it.
    val read = this[screen] ?: return Parents.Hidden
    if (read.hidden) return Parents.Hidden
    return if (read.skipped) Parents.Skipped else Parents.Rows(read.rows.orEmpty())
}

private fun text(row: JsonObject, field: String): String =
        (row[field] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull.orEmpty()

// A row's state from its status field. No status at all reads as complete.
fun rowState(station: FlowStation, row: JsonObject): StationState {
    val status = station.status ?: return StationState.DONE
    val code = text(row, "status")
    return when {
        // A code listed as both stopped and done counts as stopped. An empty or unlisted code is
        // open.
        code in status.stopped -> StationState.STOPPED
        code in status.done -> StationState.DONE
        else -> StationState.OPEN
    }
}
fun progressState(station: FlowStation, parent: JsonObject): StationState {
    // Callers must only pass stations that have a progress field.
    val progress = station.progress!!
    val value = text(parent, progress.field)
    // A labelled field works like a coded status: the value is the state.
    if (progress.labels != null) {
        return when (value) {
            in (progress.done ?: emptyList()) -> StationState.DONE
            in (progress.part ?: emptyList()) -> StationState.PART
            else -> StationState.NOT_YET
        }
    }
    if (value.isEmpty()) return StationState.NOT_YET
    // A value that is not a number, or is infinite, counts as not yet.
    val done = value.toDoubleOrNull() ?: return StationState.NOT_YET
    if (!done.isFinite()) return StationState.NOT_YET
    // Zero or less is complete; below the `of` field is part way.
    if (done <= 0) return StationState.DONE
    // Example: value 3 with `of` 5 is part way, while 5 with `of` 5 is not yet. A positive value
    // with no usable `of` is also not yet.
    val of = progress.of?.let { text(parent, it).toDoubleOrNull() }
    return if (of == null || !of.isFinite() || done >= of) StationState.NOT_YET
    else StationState.PART
}
private fun progressWord(state: StationState): String =
        when (state) {
            StationState.PART -> "Part way"
            StationState.DONE -> "Complete"
            else -> "Not yet"
        }

private fun statusLabel(station: FlowStation, row: JsonObject): String {
    val status = station.status ?: return rowLabel(row, station.displayFields)
    val code = text(row, "status")
    return status.labels[code] ?: code
}

private fun progressLabel(station: FlowStation, parent: JsonObject): String {
    val progress = station.progress!!
    if (progress.labels != null) {
        val code = text(parent, progress.field)
        return progress.labels[code] ?: code
    }
    return progressWord(progressState(station, parent))
}

// Stopped rows are left out; every live row has to be done for the whole to be done.
fun summarise(states: List<StationState>): StationState {
    // Examples: [DONE, STOPPED] gives DONE, [OPEN, DONE] gives PART, [NOT_YET, OPEN] gives OPEN,
    // and all STOPPED gives STOPPED.
    if (states.isEmpty()) return StationState.NOT_YET
    val live = states.filter { it != StationState.STOPPED }
    if (live.isEmpty()) return StationState.STOPPED
    if (live.all { it == StationState.DONE }) return StationState.DONE
    if (live.all { it == StationState.NOT_YET }) return StationState.NOT_YET
    if (live.any { it == StationState.DONE || it == StationState.PART }) return StationState.PART
    return StationState.OPEN
}

// The station one hop up the chain: within a branch or spur, from a branch's
// first station to the trunk's end, or from a spur's first station to the
// trunk station it leaves. Null where nothing precedes.
fun stationBefore(flow: FlowSpec, station: FlowStation): FlowStation? {
    val at = locate(flow, station.screen) ?: return null
    if (at.spur >= 0) {
        val spur = flow.spurs[at.spur]
        val stations = if (at.index == 0) flow.stations else spur.stations
        // A spur's first station steps back to its origin on the trunk.
        val position = if (at.index == 0) leaves(flow, spur) else at.index - 1
        return stations[position]
    }
    if (at.branch < 0) return if (at.index != 0) flow.stations[at.index - 1] else null
    return if (at.index == 0) flow.stations.last() else flow.branches[at.branch][at.index - 1]
}

fun judge(flow: FlowSpec, station: FlowStation, read: StationRead?): StationView {
    fun view(state: StationState, sub: String, here: Boolean = false, openable: Boolean = false): StationView =
            StationView(station, state, here, sub, openable)

    if (read == null || read.hidden) return view(StationState.HIDDEN, "")
    if (read.skipped) return view(StationState.SKIPPED, "Skipped")
    val previous = stationBefore(flow, station)
    // Parent rows that are stopped at the previous station are dropped before judging.
    val parents = read.parents.orEmpty().filter { before ->
        previous == null || rowState(previous, before) != StationState.STOPPED
    }
    if (read.here == Here.NEW)
            return view(StationState.OPEN, "New", here = true, openable = false)
    if (read.here == Here.ROW) {
        // `walk` always stores exactly the current row when `here` is ROW, so `first()` has a row
        // to take.
        val row = read.rows!!.first()
        // A progress station being viewed is judged from its parents when it has any, and
        // otherwise from its own row's status.
        val state = if (station.progress != null && parents.isNotEmpty())
                summarise(parents.map { parent -> progressState(station, parent) })
                else rowState(station, row)
        return view(state, "You are here", here = true, openable = false)
    }
    if (station.progress != null) {
        if (parents.isEmpty()) return view(StationState.NOT_YET, "Not yet")
        val states = parents.map { parent -> progressState(station, parent) }
        val state = summarise(states)
        val sub = if (parents.size == 1) progressLabel(station, parents.first())
                else "${states.count { it == StationState.DONE }} of ${parents.size} done"
        return view(state, sub, openable = state != StationState.NOT_YET || read.rows.orEmpty().isNotEmpty())
    }
    val rows = read.rows.orEmpty()
    if (rows.isEmpty()) return view(StationState.NOT_YET, "Not yet")
    val states = rows.map { row -> rowState(station, row) }
    val state = summarise(states)
    val live = states.count { it != StationState.STOPPED }
    val sub = if (rows.size == 1) statusLabel(station, rows.first())
            else if (state == StationState.STOPPED) "Stopped"
            else "${states.count { it == StationState.DONE }} of $live${if (read.more > 0) "+" else ""} done"
    return view(state, sub, openable = true)
}

// Every station in the flow: trunk, branches and spurs.
fun allStations(flow: FlowSpec): List<FlowStation> =
        flow.stations + flow.branches.flatten() + flow.spurs.flatMap { it.stations }

// The whole map, in a sentence.
fun describe(flow: FlowSpec, views: List<StationView>): String {
    val summary = views.joinToString(". ") { v ->
        "${v.station.label}, ${if (v.state == StationState.HIDDEN) "not shown" else v.sub}"
    }
    return "${flow.name} flow: $summary."
}

// Places the chain on a map: the trunk along row 0, branch b in row b past
// the trunk's end, and each spur in its own row below the branches, starting
// one column past the trunk station it leaves. `joins` pairs every station
// with the station before it.
fun place(flow: FlowSpec): Layout {
    val placed =
            flow.stations
                    .mapIndexed { index, station -> Placed(station, index, 0) }
                    .toMutableList()
    val joins = mutableListOf<Pair<String, String>>()
    // `i` comes from the list after `drop(1)`, so `stations[i]` is the station before `s`.
    flow.stations.drop(1).forEachIndexed { i, s ->
        joins += flow.stations[i].screen to s.screen
    }
    val trunkEnd = flow.stations.last()

    // Branches start in the column just past the trunk's last station.
    val forkSpan = flow.stations.size
    var longest = 0
    flow.branches.forEachIndexed { i, branch ->
        longest = maxOf(longest, branch.size)
        branch.forEachIndexed { bi, station ->
            placed += Placed(station, forkSpan + bi, i)
            val parentScreen = if (bi == 0) trunkEnd.screen else branch[bi - 1].screen
            joins += parentScreen to station.screen
        }
    }
    var span = flow.stations.size + longest
    // At least one fork row is kept, so spurs sit below the trunk even when there are no branches.
    val forkRows = maxOf(1, flow.branches.size)

    flow.spurs.forEachIndexed { k, spur ->
        val origin = leaves(flow, spur)
        spur.stations.forEachIndexed { si, station ->
            placed += Placed(station, origin + 1 + si, forkRows + k)
            // A spur's first station joins to its origin screen by name.
            joins += (if (si == 0) spur.from else spur.stations[si - 1].screen) to station.screen
        }
        // Example: a trunk of 4 and branches of 2 and 3 give a span of 7. A spur of 4 leaving
        // index 1 ends at column 5, so the span stays 7.
        span = maxOf(span, origin + 1 + spur.stations.size)
    }
    return Layout(placed, span, forkRows + flow.spurs.size, joins)
}

fun idOf(row: JsonObject): String =
        (row["pid"] as? JsonPrimitive)?.contentOrNull.orEmpty()
