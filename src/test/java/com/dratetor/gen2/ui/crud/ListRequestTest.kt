/*
 * Checks how searchRequest turns a list query, the column list, an optional link and a page window
 * into the JSON a server search takes, and how localRows answers the same query from rows already
 * held. The columns and spec below are shared by every test. cycleSort, addFilter and rangeBound
 * are the helpers that build a query up before it is sent. Each test calls these top-level
 * functions directly and compares the result with the expected JSON, lists or strings.
 */
package com.dratetor.gen2.ui.crud

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The search request a list query becomes, and the same query answered locally. */
@RunWith(RobolectricTestRunner::class)
class ListRequestTest {

    /**
     * Each column maps a row path to the server's sort and filter keys. "soho" has neither key, so
     * the tests expect it to be left out of orderBy and filters.
     */
    private val columns = listOf(
        ColumnSpec("code", "Code", sortKey = "CODE", filterKey = "CODE"),
        ColumnSpec("startsAt", "Starts", sortKey = "STARTS_AT", filterKey = "STARTS_AT"),
        ColumnSpec("parentTenant.code", "Parent", sortKey = "PARENT_TENANT__CODE", filterKey = "PARENT_TENANT__CODE"),
        // Shown, but the server has no name to sort or filter it by.
        ColumnSpec("soho", "Business"),
    )
    /**
     * Only the local-table test reads this spec, through its CellContext. There "seq" is declared
     * INTEGER and the rows' values are compared as numbers.
     */
    private val spec = entity(
        fields = listOf(
            FieldSpec("code", "Code", Control.TEXT),
            FieldSpec("startsAt", "Starts", Control.DATETIME),
            FieldSpec("seq", "Seq", Control.INTEGER),
        ),
        columns = columns,
    )

    @Test
    fun aPlainQueryAsksForOnePage() {
        // A term of spaces only counts as no term, and with no sorts, filters or link the request
        // holds just the page window. Offset 50 and limit 25 ask for rows 50 to 74.
        val request = searchRequest(columns, ListQuery(term = "  "), null, offset = 50, limit = 25)
        assertEquals(buildJsonObject { put("limit", 25); put("offset", 50) }, request)
    }

    @Test
    fun theTermGoesUpTrimmedWithItsMatchMode() {
        // The term is trimmed, so " acme " goes up as "acme", and matchExact travels as a JSON
        // boolean.
        val request = searchRequest(columns, ListQuery(term = " acme ", matchExact = true), null, 0, 10)
        assertEquals(JsonPrimitive("acme"), request["searchTerm"])
        assertEquals(JsonPrimitive(true), request["matchExact"])
    }

    @Test
    fun sortsAndFiltersUseTheColumnsServerKeys() {
        // Each list ends with the "soho" column, which has no server key, to show that such
        // entries are dropped rather than sent.
        val query = ListQuery(
            sorts = listOf(SortEntry("parentTenant.code", descending = true), SortEntry("code"), SortEntry("soho")),
            filters = listOf(
                FilterEntry("code", "A"),
                FilterEntry("startsAt", rangeBound(FilterOp.GTE, "2026-03-01", dateTime = true), FilterOp.GTE),
                FilterEntry("soho", "x"),
            ),
        )
        val request = searchRequest(columns, query, LinkedTo("TENANT", "t1"), 0, 25)
        val orderBy = request["orderBy"]!!.jsonArray.map { it.jsonObject }
        // Sorts keep their order, descending becomes "DESC" and the default is "ASC". The keyless
        // "soho" sort is gone, so two entries remain out of three.
        assertEquals(listOf("PARENT_TENANT__CODE" to "DESC", "CODE" to "ASC"), orderBy.map { it.text("field") to it.text("direction") })
        val filters = request["filters"]!!.jsonArray.map { it.jsonObject }
        // A filter given no operator is sent as "EQ". The date was already widened by rangeBound
        // to the start of that day.
        assertEquals(
            listOf(Triple("CODE", "A", "EQ"), Triple("STARTS_AT", "2026-03-01T00:00:00", "GTE")),
            filters.map { Triple(it.text("field"), it.text("value"), it.text("operator")) },
        )
        // The link goes up as an object holding the link's field name and the linked row's pid.
        assertEquals(buildJsonObject { put("field", "TENANT"); put("pid", "t1") }, request["linkedTo"])
    }

    @Test
    fun aHeaderTapCyclesAscendingDescendingOff() {
        // The first tap on a column adds it ascending. A second tap flips it to descending in the
        // same place, leaving other sorts alone. A third tap removes it.
        val once = cycleSort(emptyList(), "code")
        assertEquals(listOf(SortEntry("code")), once)
        val twice = cycleSort(once + SortEntry("seq"), "code")
        assertEquals(listOf(SortEntry("code", descending = true), SortEntry("seq")), twice)
        assertEquals(listOf(SortEntry("seq")), cycleSort(twice, "code"))
    }

    @Test
    fun aFilterIsAddedOnce() {
        // Adding the same column and value again changes nothing, but a second value on the same
        // column is kept as a separate entry.
        val one = addFilter(emptyList(), FilterEntry("code", "A"))
        assertEquals(one, addFilter(one, FilterEntry("code", "A")))
        assertEquals(2, addFilter(one, FilterEntry("code", "B")).size)
    }

    @Test
    fun rangeBoundsCoverWholeDaysOnDateTimeColumns() {
        // On date-time columns a bare date opens at 00:00:00 for GTE and closes at 23:59:59 for
        // LTE. A time with only hours and minutes closes at :59, so 09:30 becomes 09:30:59.
        // Otherwise the input is only trimmed.
        assertEquals("2026-03-01T00:00:00", rangeBound(FilterOp.GTE, "2026-03-01", dateTime = true))
        assertEquals("2026-03-01T23:59:59", rangeBound(FilterOp.LTE, "2026-03-01", dateTime = true))
        assertEquals("2026-03-01T09:30:59", rangeBound(FilterOp.LTE, "2026-03-01 09:30", dateTime = true))
        assertEquals("2026-03-01", rangeBound(FilterOp.LTE, " 2026-03-01 ", dateTime = false))
    }

    @Test
    fun aLocalTableAnswersTheSameQuery() {
        val context = CellContext(spec, EntityNames(), null)
        val local = listOf(ColumnSpec("code", "Code"), ColumnSpec("seq", "Seq"))
        val rows = listOf(
            row("pid" to "1", "code" to "beta", "seq" to "10"),
            row("pid" to "2", "code" to "alpha", "seq" to "9"),
            row("pid" to "3", "code" to "alphabet", "seq" to "30"),
        )
        // Runs the query locally over the three rows and returns the matching pids in their result
        // order.
        fun pids(query: ListQuery) = localRows(context, local, rows, query).map { it.pid() }
        // Term matching ignores case and matches inside the text: "ALPHA" finds "alpha" and
        // "alphabet" but not "beta". With matchExact only "alpha" matches.
        assertEquals(listOf("2", "3"), pids(ListQuery(term = "ALPHA")))
        assertEquals(listOf("2"), pids(ListQuery(term = "alpha", matchExact = true)))
        // Numbers sort as numbers, not as text.
        assertEquals(listOf("3", "1", "2"), pids(ListQuery(sorts = listOf(SortEntry("seq", descending = true)))))
        // Equal values on one column are alternatives; bounds narrow them.
        val filters = listOf(FilterEntry("code", "beta"), FilterEntry("code", "alphabet"), FilterEntry("seq", "20", FilterOp.LTE))
        // Traced: code "beta" or "alphabet" keeps pids 1 and 3, then seq <= 20 keeps 1 (seq 10)
        // and drops 3 (seq 30).
        assertEquals(listOf("1"), pids(ListQuery(filters = filters)))
        // The largest seq is 30, so a lower bound of 31 leaves no rows.
        assertFalse(pids(ListQuery(filters = listOf(FilterEntry("seq", "31", FilterOp.GTE)))).isNotEmpty())
    }

    /**
     * Reads a field's text. The cast throws if the key is absent or holds an object or array.
     */
    private fun JsonObject.text(key: String): String = (this[key] as JsonPrimitive).content
}
