/*
 * Checks the scout builder's pure functions. toQuery turns a Draft into the JSON query, and
 * toDefinition and fromDefinition store a draft and reopen it. dropInclude and sortKeys edit or
 * list the draft against the catalogue, and isComplete, operatorChoices, conditionFor and choiceOf
 * handle conditions. Most tests start from the shared `listing` draft and change it with copy(),
 * so the expected counts below all refer to that draft.
 */
package com.dratetor.gen2.ui.scout

import com.dratetor.gen2.ui.generated.scoutSpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The scout query built from a draft, the stored definition's round trip, the start tables the
 * catalogue offers, and the builder's rules for dropping a link and sorting.
 */
@RunWith(RobolectricTestRunner::class)
class ScoutQueryTest {

    /**
     * Four read permissions set which tables the catalogue offers as start tables in these tests.
     */
    private val catalogue = ScoutCatalogue(scoutSpec, listOf("APP_USER_READ", "USER_GROUP_READ", "APP_USER_CONFIG_READ", "CALENDAR_EVENT_READ"))

    /**
     * A listing draft with one link, two columns, three conditions and two sorts: one sort by
     * column and one by a COUNT total.
     */
    private val listing = Draft(
        table = "AppUser",
        include = listOf("createdBy"),
        columns = listOf("username", "createdBy.username"),
        where = listOf(
            Condition("status", Operator.IN, listOf("ACTIVE", "DRAFT"), labels = listOf("Active", "Draft")),
            // Not finished: stays in the draft, never sent.
            Condition("email", Operator.CONTAINS, listOf("  ")),
            Condition("createdAt", Operator.WITHIN, listOf("stale"), Within(last = 3, unit = DateUnit.MONTH)),
        ),
        orderBy = listOf(Order(path = "username", direction = Direction.DESC), Order(fn = Fn.COUNT, direction = Direction.ASC)),
        pageSize = 50,
    )

    @Test
    fun `a listing sends its columns, its finished conditions and only column sorts`() {
        // Of the three conditions only two go out, because the blank CONTAINS value is unfinished.
        val query = toQuery(listing)
        assertEquals("AppUser", query["table"]!!.jsonPrimitive.content)
        assertEquals(listOf("username", "createdBy.username"), query["columns"]!!.jsonArray.map { it.jsonPrimitive.content })
        val where = query["where"]!!.jsonArray.map { it.jsonObject }
        assertEquals(2, where.size)
        assertEquals("IN", where[0]["op"]!!.jsonPrimitive.content)
        val within = where[1]
        assertEquals("WITHIN", within["op"]!!.jsonPrimitive.content)
        // A within sends its period, never leftover values.
        assertEquals(0, within["values"]!!.jsonArray.size)
        assertEquals(3, within["within"]!!.jsonObject["last"]!!.jsonPrimitive.int)
        assertEquals("MONTH", within["within"]!!.jsonObject["unit"]!!.jsonPrimitive.content)
        // The COUNT sort is dropped from a listing, leaving only the username sort.
        val order = query["orderBy"]!!.jsonArray.single().jsonObject
        assertEquals("username", order["path"]!!.jsonPrimitive.content)
        // A listing sends an empty measures array, not a missing key.
        assertEquals(0, query["measures"]!!.jsonArray.size)
    }

    @Test
    fun `a summary sends groups and at least the count, and no columns`() {
        // The summary has no measures of its own, yet the query carries a COUNT measure, and its
        // COUNT sort is kept.
        val summary = listing.copy(summarise = true, groupBy = listOf(Group("createdAt", Bucket.MONTH)), orderBy = listOf(Order(fn = Fn.COUNT, direction = Direction.DESC)))
        val query = toQuery(summary)
        assertEquals(0, query["columns"]!!.jsonArray.size)
        assertEquals("MONTH", query["groupBy"]!!.jsonArray.single().jsonObject["bucket"]!!.jsonPrimitive.content)
        assertEquals("COUNT", query["measures"]!!.jsonArray.single().jsonObject["fn"]!!.jsonPrimitive.content)
        assertEquals("COUNT", query["orderBy"]!!.jsonArray.single().jsonObject["fn"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a stored definition reopens as the same query, labels and page size included`() {
        // Storing, reopening and storing again gives identical text, and the reopened draft builds
        // the same query.
        val text = toDefinition(listing)
        val reopened = fromDefinition(text)
        assertEquals(toQuery(listing), toQuery(reopened))
        assertEquals(50, reopened.pageSize)
        // Labels are not part of the query, so they are checked directly on the reopened
        // condition.
        assertEquals(listOf("Active", "Draft"), reopened.where.first().labels)
        assertEquals(text, toDefinition(reopened))
    }

    @Test
    fun `a summary definition reopens summarised, and an odd page size opens at the default`() {
        val summary = listing.copy(summarise = true, measures = listOf(Measure(Fn.SUM, "amount")), pageSize = 25)
        // The stored page size 25 is rewritten to 33; it reopens at 25, which the test name calls
        // the default.
        val reopened = fromDefinition(toDefinition(summary).replace("\"pageSize\":25", "\"pageSize\":33"))
        assertTrue(reopened.summarise)
        assertEquals(listOf(Measure(Fn.SUM, "amount")), reopened.measures)
        assertEquals(25, reopened.pageSize)
    }

    @Test
    fun `expert mode adds the further start tables the person may read`() {
        // Without expert mode, the list of names passed in narrows the offer to the single AppUser
        // table.
        val plain = catalogue.startTables(listOf("Users"), expertMode = false)
        assertEquals(listOf("AppUser"), plain.map { it.entity })
        val expert = catalogue.startTables(emptyList(), expertMode = true)
        // In expert mode UserGroup is offered with `more` false, and Tenant is not offered with
        // these permissions.
        assertTrue(expert.any { it.entity == "UserGroup" && !it.more })
        assertTrue(expert.none { it.entity == "Tenant" })
    }

    @Test
    fun `dropping a link drops everything reached through it`() {
        // A condition on createdBy.email is added first, so the drop must remove it as well as the
        // column under the link.
        val dropped = dropInclude(listing.copy(where = listing.where + Condition("createdBy.email", Operator.EQ, listOf("a"))), "createdBy")
        assertTrue(dropped.include.isEmpty())
        assertEquals(listOf("username"), dropped.columns)
        assertFalse(dropped.where.any { it.path.startsWith("createdBy") })
    }

    @Test
    fun `a summary sorts by its groups and totals, a listing by its columns`() {
        // Each sort key of a listing is one of its columns, with no function.
        val keys = sortKeys(catalogue, listing).map { it.order }
        assertTrue(keys.all { it.fn == null && it.path in listing.columns })
        // A summary grouped by status offers that group as a key and a COUNT total, even though no
        // measure was set.
        val summary = listing.copy(summarise = true, groupBy = listOf(Group("status")))
        val summaryKeys = sortKeys(catalogue, summary).map { it.order }
        assertTrue(summaryKeys.any { it.path == "status" && it.fn == null })
        assertTrue(summaryKeys.any { it.fn == Fn.COUNT })
    }

    @Test
    fun `a condition is complete only when its operator has what it needs`() {
        // EMPTY needs no values; BETWEEN needs both bounds non-blank, so ("5", " ") is incomplete.
        assertTrue(isComplete(Condition("a", Operator.EMPTY)))
        assertFalse(isComplete(Condition("a", Operator.BETWEEN, listOf("5", " "))))
        assertTrue(isComplete(Condition("a", Operator.BETWEEN, listOf("5", "9"))))
        // WITHIN with last = 0 is incomplete even though next is 3; a named period such as TODAY
        // is complete without a count or unit.
        assertFalse(isComplete(Condition("a", Operator.WITHIN, within = Within(last = 0, next = 3, unit = DateUnit.DAY))))
        assertTrue(isComplete(Condition("a", Operator.WITHIN, within = Within(period = Period.TODAY))))
    }

    @Test
    fun `operator choices follow the column kind and are found again from a condition`() {
        // The first boolean choice turns into a condition whose single value is "true", and
        // choiceOf maps it back to the YES key.
        val yes = operatorChoices(ScoutKind.BOOLEAN).first()
        val condition = conditionFor("twoFactorRequired", yes)
        assertEquals(listOf("true"), condition.values)
        assertEquals("YES", choiceOf(condition, operatorChoices(ScoutKind.BOOLEAN))?.key)
        val last = operatorChoices(ScoutKind.DATE).first { it.key == "WITHIN_LAST" }
        assertEquals("WITHIN_LAST", choiceOf(conditionFor("createdAt", last), operatorChoices(ScoutKind.DATE))?.key)
        // List columns offer no EQ operator.
        assertTrue(operatorChoices(ScoutKind.LIST).none { it.op == Operator.EQ })
    }
}
