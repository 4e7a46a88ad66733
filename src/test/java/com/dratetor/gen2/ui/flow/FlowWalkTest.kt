/*
 * Tests walk, which reads every station of a FlowSpec for a current screen and row: stations above
 * are read by following the link field in the row, and stations after are read as rows linked to
 * the one before. It also tests judge and summarise, which turn those reads into station states. A
 * fake FlowReader records each call, so the tests check both what was read and which reads were
 * made, in order.
 */
package com.dratetor.gen2.ui.flow

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The flow walk (up the chain, then forward) and how each station is judged from what it read. */
@RunWith(RobolectricTestRunner::class)
class FlowWalkTest {

    /**
     * DONE counts as done and STOP as stopped; any other status is live but not yet done.
     */
    private val status = FlowStatus(done = listOf("DONE"), stopped = listOf("STOP"), labels = mapOf("DONE" to "Done"))

    /**
     * link names the field in the current row that holds the station above; linked = true gives
     * the station a linked query, so it can be read forward from its parents.
     */
    private fun station(screen: String, link: String? = null, linked: Boolean = false) = FlowStation(
        screen = screen,
        label = screen.uppercase(),
        displayFields = listOf("pid"),
        status = status,
        row = "query { $screen }",
        rowField = screen,
        idArg = "pid",
        link = link,
        linkMember = if (linked) "owner" else null,
        linked = if (linked) "query { ${screen}s }" else null,
        linkedField = if (linked) "${screen}s" else null,
    )

    private val a = station("a")
    private val b = station("b", link = "aRef")
    private val c = station("c", linked = true)
    /**
     * The chain is a, then b (linked up to a through aRef), then c (read as rows linked to b).
     */
    private val flow = FlowSpec("Order", "teal", 10, listOf(a, b, c))

    private fun row(pid: String, state: String = "") = buildJsonObject {
        put("pid", pid)
        put("status", state)
    }

    /** Answers rows by id and linked rows per station, counting the calls it gets. */
    private inner class Reader(
        private val rows: Map<String, JsonObject>,
        private val linked: Map<String, LinkedRows?>,
    ) : FlowReader {
        val asked = mutableListOf<String>()
        override suspend fun row(station: FlowStation, id: String): JsonObject? {
            asked += "row:${station.screen}:$id"
            return rows[id]
        }
        override suspend fun linked(station: FlowStation, parents: List<JsonObject>): LinkedRows? {
            asked += "linked:${station.screen}:${parents.size}"
            return linked[station.screen]
        }
    }

    /**
     * The current b row embeds only a1's pid under aRef, so walk has to ask the reader for a's
     * full row.
     */
    private val current = JsonObject(row("b1", "DONE") + ("aRef" to row("a1")))

    @Test
    fun walkReadsUpTheChainThenForward() = runBlocking {
        val reader = Reader(
            rows = mapOf("a1" to row("a1", "DONE")),
            linked = mapOf("c" to LinkedRows(listOf(row("c1", "DONE"), row("c2", "")), more = 3)),
        )
        // Arguments: the flow, the current screen, its row, null, a predicate that offers every
        // station, and the reader.
        val reads = walk(flow, "b", current, null, { true }, reader)

        assertEquals(listOf("a1"), reads.getValue("a").rows!!.map { (it["pid"] as JsonPrimitive).content })
        // The current station keeps its marker and gets the row above as its only parent.
        assertEquals(Here.ROW, reads.getValue("b").here)
        assertEquals(listOf("a1"), reads.getValue("b").parents!!.map { (it["pid"] as JsonPrimitive).content })
        // The station after reads the rows linked to the current row.
        assertEquals(2, reads.getValue("c").rows!!.size)
        // The more count from the linked answer is passed through unchanged.
        assertEquals(3, reads.getValue("c").more)
        // Exactly two reads: a by the id found under aRef, then c with one parent, the current
        // row; b itself is never read again.
        assertEquals(listOf("row:a:a1", "linked:c:1"), reader.asked)
    }

    @Test
    fun stationsNotOfferedAreHiddenAndStopTheChain() = runBlocking {
        val reader = Reader(rows = mapOf("a1" to row("a1")), linked = emptyMap())
        // Because a is not offered, it is never read; c has no entry in the linked map, so the
        // reader answers null.
        val reads = walk(flow, "b", current, null, { it != "a" }, reader)

        assertTrue(reads.getValue("a").hidden)
        // A station with no linked answer hides itself and everything after it.
        assertTrue(reads.getValue("c").hidden)
        assertEquals(listOf("linked:c:1"), reader.asked)
    }

    @Test
    fun aNewEntryWithoutItsSourceSkipsTheStationsAbove() = runBlocking {
        val reader = Reader(rows = emptyMap(), linked = emptyMap())
        // With no current row, b is NEW, a has no link to follow, and c is given an empty parent
        // list, so the reader is never called.
        val reads = walk(flow, "b", null, null, { true }, reader)

        assertTrue(reads.getValue("a").skipped)
        assertEquals(Here.NEW, reads.getValue("b").here)
        assertEquals(StationState.OPEN, judge(flow, b, reads["b"]).state)
        // A new entry has no rows, so nothing is read below it: the empty parent list gives an
        // empty, visible read.
        assertEquals(emptyList<JsonObject>(), reads.getValue("c").rows)
        assertTrue(reader.asked.isEmpty())
    }

    @Test
    fun judgementCountsLiveRowsAndLeavesStoppedOnesOut() {
        // Three rows: one DONE, one STOP and one live; the stopped row drops out of the count,
        // leaving 1 of 2 done, a part state.
        val read = StationRead(listOf(row("c1", "DONE"), row("c2", "STOP"), row("c3", "")), more = 0, parents = listOf(row("b1")))
        val view = judge(flow, c, read)
        assertEquals(StationState.PART, view.state)
        assertEquals("1 of 2 done", view.sub)
        assertTrue(view.openable)

        // A mix of DONE and STOPPED summarises to DONE, only STOPPED gives STOPPED, and NOT_YET
        // with OPEN gives OPEN.
        assertEquals(StationState.DONE, summarise(listOf(StationState.DONE, StationState.STOPPED)))
        assertEquals(StationState.STOPPED, summarise(listOf(StationState.STOPPED)))
        assertEquals(StationState.OPEN, summarise(listOf(StationState.NOT_YET, StationState.OPEN)))
        // A station with no read at all is judged HIDDEN.
        assertEquals(StationState.HIDDEN, judge(flow, a, null).state)
    }
}
