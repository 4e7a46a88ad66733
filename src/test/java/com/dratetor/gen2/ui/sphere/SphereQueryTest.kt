/*
 * Checks the sphere builder's pure functions against the generated sphere spec. selectionOf turns
 * dotted paths into an indented GraphQL selection, and tenantRead builds one aliased count query
 * per table. searchRequest turns a TableQuery, plus an optional LinkedRows, into the JSON request
 * for one page. lightenColor and tableColor derive swatch colours.
 */
package com.dratetor.gen2.ui.sphere

import com.dratetor.gen2.ui.generated.sphereSpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The sphere's query builder: dotted paths into selections, aliases per table, the linked page
 * request, paging, and which sorts and filters reach the server.
 */
@RunWith(RobolectricTestRunner::class)
class SphereQueryTest {

    /**
     * getValue throws if the spec has no AppUser node, which fails every test that uses it.
     */
    private val users = sphereSpec.nodes.getValue("AppUser")

    @Test
    fun `paths become nested selections with pid first and once`() {
        // The input lists "pid" late and twice at two levels; the output must still start with a
        // single top-level pid.
        val selection = selectionOf(listOf("username", "createdBy.username", "pid", "createdBy.pid"), "")
        val lines = selection.lines()
        assertEquals("pid", lines.first())
        assertEquals(1, lines.count { it == "pid" })
        assertTrue(selection.contains("createdBy {"))
        // The nested selection starts with its own pid.
        val nested = lines.indexOf("createdBy {")
        // Nested fields are indented two spaces, and the nested block opens with its own pid.
        assertEquals("  pid", lines[nested + 1])
        assertTrue(lines.contains("  username"))
    }

    @Test
    fun `a leaf and a deeper path on one name render as a selection`() {
        // Asking for "config" both as a field and as a parent keeps only the nested block, since a
        // bare "config" line could not stand beside it.
        val selection = selectionOf(listOf("config", "config.theme"), "")
        assertTrue(selection.contains("config {"))
        assertFalse(selection.lines().contains("config"))
    }

    @Test
    fun `the tenant read aliases each table by its position and asks no rows`() {
        // tenantRead returns a nullable result, and the empty tenant code is the case the later
        // check on root depends on.
        val read = tenantRead(sphereSpec, listOf("AppUser", "UserGroup"), setOf("APP_USER_READ", "USER_GROUP_READ"), "")
        requireNotNull(read)
        // Aliases follow list order, t0, t1 and so on, so the same table name would get a
        // different alias at another position.
        assertEquals("t0", read.aliases["AppUser"])
        assertEquals("t1", read.aliases["UserGroup"])
        // The count query asks for zero rows, so only totals come back.
        assertTrue(read.document.contains("t0: searchAppUsers(request: { limit: 0 })"))
        // Without a tenant code the root record is not asked for.
        assertFalse(read.root)
    }

    @Test
    fun `a page request carries the window, the link, the search and only mapped sorts and filters`() {
        // Sorts and filters use lower-case column names, and the search term and filter values
        // carry padding.
        val query = TableQuery(
            search = "  ann ",
            exact = true,
            sort = SphereSort("username", descending = true),
            filters = listOf(
                SphereFilter("status", Operator.EQ, " ACTIVE "),
                SphereFilter("nowhere", Operator.EQ, "x"),
                SphereFilter("email", Operator.EQ, "  "),
            ),
            page = 2,
            size = 30,
        )
        // The offset is page times size: 2 × 30 = 60, so pages count from zero.
        val request = searchRequest(users, query, "", LinkedRows(member = "CREATED_BY", pid = "p1", of = "Ann"))
        assertEquals(30, request["limit"]!!.jsonPrimitive.int)
        assertEquals(60, request["offset"]!!.jsonPrimitive.int)
        assertEquals("CREATED_BY", request["linkedTo"]!!.jsonObject["field"]!!.jsonPrimitive.content)
        assertEquals("p1", request["linkedTo"]!!.jsonObject["pid"]!!.jsonPrimitive.content)
        // The search term is trimmed, and the exact flag is sent as the boolean true.
        assertEquals("ann", request["searchTerm"]!!.jsonPrimitive.content)
        assertEquals("true", request["matchExact"]!!.jsonPrimitive.content)
        val order = request["orderBy"]!!.jsonArray.single().jsonObject
        // The column name is upper-cased into the server's field name, "username" to "USERNAME".
        assertEquals("USERNAME", order["field"]!!.jsonPrimitive.content)
        assertEquals("DESC", order["direction"]!!.jsonPrimitive.content)
        val filters = request["filters"] as JsonArray
        // Of three filters only one survives: "nowhere" maps to no field and the blank email value
        // is dropped, while " ACTIVE " is trimmed.
        assertEquals(1, filters.size)
        val filter = filters.single() as JsonObject
        assertEquals("STATUS", filter["field"]!!.jsonPrimitive.content)
        assertEquals("ACTIVE", filter["value"]!!.jsonPrimitive.content)
        assertEquals("EQ", filter["operator"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a bare page asks no search, sort or filters`() {
        // A default TableQuery gives offset 0 and omits every optional key rather than sending it
        // empty.
        val request = searchRequest(users, TableQuery(), "")
        assertEquals(0, request["offset"]!!.jsonPrimitive.int)
        assertNull(request["searchTerm"])
        assertNull(request["orderBy"])
        assertNull(request["filters"])
        assertNull(request["linkedTo"])
    }

    @Test
    fun `a hidden group's swatch fades toward the page`() {
        // A fade of 0 gives the plain light-mode table colour, and a fade of 1 gives pure white.
        val full = lightenColor("#e63737", 0f, dark = false)
        assertEquals(tableColor("#e63737", false), full)
        assertEquals("#ffffff", lightenColor("#e63737", 1f, dark = false))
    }
}
