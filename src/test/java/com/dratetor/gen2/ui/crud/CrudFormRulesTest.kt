/*
 * Tests buildInput, which turns an entity spec, an optional loaded row, typed text values, picked
 * references and link lists into an upsert JSON object. It also tests problemWith and asks, which
 * decide what a field's value may be and when the field is asked for. A null row means create: no
 * pid or lock is sent and createOnly fields go up. A row means edit: its pid and non-null lck are
 * sent and createOnly fields are dropped. The file also defines the entity and row helpers shared
 * with the other tests in this package.
 */
package com.dratetor.gen2.ui.crud

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The upsert input a form sends and the validation that stands before it. */
@RunWith(RobolectricTestRunner::class)
class CrudFormRulesTest {

    /**
     * A non-nullable foreign key that the user picks and that is sent as {pid}.
     */
    private val tenant = RelationshipSpec(
        "tenant", "Tenant", RelationKind.FOREIGN_KEY, "Tenant", "Tenant", listOf("code"), nullable = false,
    )
    /**
     * owned = true marks a relationship the form leaves out of the input, even when a pick for it
     * is supplied.
     */
    private val createdBy = RelationshipSpec(
        "createdBy", "Created By", RelationKind.FOREIGN_KEY, "AppUser", "App User", listOf("username"),
        nullable = false, owned = true,
    )
    /**
     * One field for each control, plus pid, lck and tenant, which are not editable and so are not
     * asked for.
     */
    private val spec = entity(
        fields = listOf(
            FieldSpec("pid", "Pid", Control.TEXT),
            FieldSpec("code", "Code", Control.TEXT, editable = true, required = true, createOnly = true),
            FieldSpec("label", "Label", Control.TEXT, editable = true),
            FieldSpec("secret", "Secret", Control.PASSWORD, editable = true),
            FieldSpec("seq", "Seq", Control.INTEGER, editable = true),
            FieldSpec("rate", "Rate", Control.DECIMAL, editable = true),
            FieldSpec("active", "Active", Control.CHECKBOX, editable = true, required = true),
            FieldSpec("day", "Day", Control.DATE, editable = true),
            FieldSpec("at", "At", Control.DATETIME, editable = true),
            FieldSpec("kind", "Kind", Control.CHOICE, editable = true, options = listOf("A", "B")),
            FieldSpec("lck", "Lck", Control.INTEGER),
            FieldSpec("tenant", "Tenant", Control.REFERENCE),
        ),
        relationships = listOf(tenant, createdBy),
    )

    @Test
    fun aNewRowSendsEachControlInItsWireForm() {
        // code is padded with spaces and label is blank, to show trimming and omission.
        val input = buildInput(
            spec, row = null,
            values = mapOf(
                "code" to "  ACME ", "label" to "", "secret" to " pw ", "seq" to "12", "rate" to "2.5",
                "active" to "true", "day" to "2026-03-01", "at" to "2026-03-01T09:30", "kind" to "B",
            ),
            picked = mapOf("tenant" to "t1", "createdBy" to "u1"),
        )
        // Text is trimmed: "  ACME " goes up as ACME.
        assertEquals(JsonPrimitive("ACME"), input["code"])
        // A blank value stays absent rather than going up empty.
        assertFalse("label" in input)
        // A password keeps its spaces.
        assertEquals(JsonPrimitive(" pw "), input["secret"])
        // Integer text becomes a Long, and decimal text below becomes a Double.
        assertEquals(JsonPrimitive(12L), input["seq"])
        assertEquals(JsonPrimitive(2.5), input["rate"])
        assertEquals(JsonPrimitive(true), input["active"])
        // Dates and date-times go up as the entered text.
        assertEquals(JsonPrimitive("2026-03-01"), input["day"])
        assertEquals(JsonPrimitive("2026-03-01T09:30"), input["at"])
        assertEquals(JsonPrimitive("B"), input["kind"])
        // A picked reference goes up as { pid }; an owned one never does.
        assertEquals(buildJsonObject { put("pid", "t1") }, input["tenant"])
        assertFalse("createdBy" in input)
        // A new row carries neither key nor lock, and fields the form doesn't ask stay out.
        assertFalse("pid" in input)
        assertFalse("lck" in input)
    }

    @Test
    fun badNumbersAreLeftOutAndAnUncheckedBoxIsFalse() {
        // 1.5 is not a whole number and abc is not a number, and both are dropped rather than
        // failing the build.
        val input = buildInput(spec, null, mapOf("seq" to "1.5", "rate" to "abc", "active" to ""), emptyMap())
        assertFalse("seq" in input)
        assertFalse("rate" in input)
        // An empty checkbox value is sent as false, not left out.
        assertEquals(JsonPrimitive(false), input["active"])
    }

    @Test
    fun anEditCarriesPidAndLockAndSkipsCreateOnlyFields() {
        // A loaded row with pid r9, lock 4 and stored code ACME.
        val row = buildJsonObject { put("pid", "r9"); put("lck", 4); put("code", "ACME") }
        val input = buildInput(spec, row, mapOf("code" to "OTHER", "label" to "New"), emptyMap())
        assertEquals(JsonPrimitive("r9"), input["pid"])
        assertEquals(JsonPrimitive(4), input["lck"])
        // code is createOnly, so the edit's OTHER is not sent.
        assertFalse("code" in input)
        assertEquals(JsonPrimitive("New"), input["label"])
        // A row whose lock is null sends none.
        val unlocked = buildJsonObject { put("pid", "r9"); put("lck", kotlinx.serialization.json.JsonNull) }
        assertFalse("lck" in buildInput(spec, unlocked, emptyMap(), emptyMap()))
    }

    @Test
    fun linkListsGoUpAsArraysOfPids() {
        // links is keyed by the input field name, and each id becomes a {pid} object in the given
        // order.
        val input = buildInput(spec, null, emptyMap(), emptyMap(), links = mapOf("tenants" to listOf("a", "b")))
        val expected = buildJsonArray {
            add(buildJsonObject { put("pid", "a") })
            add(buildJsonObject { put("pid", "b") })
        }
        assertEquals(expected, input["tenants"])
    }

    @Test
    fun validationNamesBlankRequiredAndMisshapenValues() {
        val field = { name: String -> spec.field(name)!! }
        // Three spaces count as blank, and the message uses the field's label.
        assertEquals("Code is required", problemWith(field("code"), "   "))
        assertNull(problemWith(field("label"), ""))
        // A checkbox is never required: it always carries a value.
        assertNull(problemWith(field("active"), ""))
        assertEquals("A whole number.", problemWith(field("seq"), "1.5"))
        assertEquals("A number.", problemWith(field("rate"), "x"))
        assertEquals("A date: yyyy-mm-dd.", problemWith(field("day"), "01/03/2026"))
        // A space in place of T fails the date-time shape, while added seconds are accepted below.
        assertEquals("A date and time: yyyy-mm-dd hh:mm.", problemWith(field("at"), "2026-03-01 09:30"))
        assertNull(problemWith(field("at"), "2026-03-01T09:30:15"))
        // C is not among the options A and B.
        assertEquals("One of the choices.", problemWith(field("kind"), "C"))
        assertNull(problemWith(field("kind"), "A"))
    }

    @Test
    fun aCreateOnlyFieldIsAskedOnlyOnCreate() {
        // asks takes isNew: the createOnly code is asked only on create, and pid, which is not
        // editable, not even then.
        assertTrue(spec.field("code")!!.asks(isNew = true))
        assertFalse(spec.field("code")!!.asks(isNew = false))
        assertFalse(spec.field("pid")!!.asks(isNew = true))
    }
}

/** An entity spec with the given fields and relationships and fixed documents. */
internal fun entity(
    fields: List<FieldSpec>,
    columns: List<ColumnSpec> = emptyList(),
    relationships: List<RelationshipSpec> = emptyList(),
    name: String = "Thing",
    displayFields: List<String> = listOf("code"),
): EntitySpec = EntitySpec(
    name, name, "SCREEN_CRUD_THING", "THING_WRITE", false, displayFields, fields, columns, relationships,
    readOnly = false, singleField = "thing", listField = "things", searchField = "searchThings", searchArg = "request",
    listNeedsTenantCode = false, upsertField = "upsertThing", deleteField = "deleteThing",
    documents = Documents("search", null, "get", "upsert", "delete"),
)

/** A row with the given string fields. */
internal fun row(vararg pairs: Pair<String, String>): JsonObject = buildJsonObject { pairs.forEach { (k, v) -> put(k, v) } }
