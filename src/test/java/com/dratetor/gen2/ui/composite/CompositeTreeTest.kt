/*
 * Exercises the composite form tree's pure functions against one fixed order spec: a root with
 * typed fields, a customer reference, an option-backed status and a derived total, plus children
 * shown as create-only, pick-only, a lines grid and a link set. buildNode turns a FormTree and the
 * loaded rows into the save JSON, and missingRequired and restrictToAccess decide what may or must
 * be sent. lockedBy and lockedAs decide the read-only banner, rootPopulated refills the tree from
 * a loaded record, and seededTree starts a new entry from another record. The shared fixtures
 * root, tree, rows and tenant are only varied through copy, so each test sees them as declared.
 */
package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.composite.lines.Arithmetic
import com.dratetor.gen2.ui.composite.lines.LineHop
import com.dratetor.gen2.ui.composite.lines.LineRow
import com.dratetor.gen2.ui.composite.lines.LineTotal
import com.dratetor.gen2.ui.composite.lines.LinesSpec
import com.dratetor.gen2.ui.composite.lines.LinesState
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.crud.RelationKind
import com.dratetor.gen2.ui.crud.RelationshipSpec
import java.math.BigDecimal
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The form tree a composite saves and opens from: the save input built from fields, references,
 * children, lines, link sets, hops and the tenant relation; the read-only rules; and a new entry
 * seeded from another record.
 */
@RunWith(RobolectricTestRunner::class)
class CompositeTreeTest {

    /**
     * Parses a literal into a JsonObject; jsonObject throws when the text is not an object, so a
     * malformed fixture fails the test at once.
     */
    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    /**
     * The label is the name with its first letter upper-cased, e.g. "qty" gives "Qty". The path
     * defaults to the bare name, so a child's field must pass a dotted path such as
     * "address.street" to match its key in the tree's values.
     */
    private fun field(name: String, control: Control, path: String = name) =
        CompositeFieldSpec(path = path, name = name, label = name.replaceFirstChar(Char::uppercase), control = control)

    /**
     * Every node gets the same entity names and "name" as its display field. An empty path, used
     * here for the root, is labelled "Order", and any other node is labelled by its path.
     */
    private fun node(
        path: String,
        presentation: Presentation = Presentation.INLINE,
        fields: List<CompositeFieldSpec> = emptyList(),
        children: List<NodeSpec> = emptyList(),
        modes: List<NodeMode> = emptyList(),
        tenantOwned: Boolean = false,
        required: Boolean = false,
        writeCode: String? = null,
        lines: LinesSpec? = null,
    ) = NodeSpec(
        path = path,
        label = path.ifEmpty { "Order" },
        entity = "E",
        entityLabel = "E",
        displayFields = listOf("name"),
        presentation = presentation,
        modes = modes,
        tenantOwned = tenantOwned,
        required = required,
        writeCode = writeCode,
        fields = fields,
        children = children,
        lines = lines,
    )

    /**
     * Foreign-key relationship behind the root's customer field; the expected save sends the
     * chosen id as {"pid": ...}.
     */
    private val client = RelationshipSpec("customer", "Customer", RelationKind.FOREIGN_KEY, "Customer", "Customer", listOf("name"), true)

    /**
     * Relationship reached through the line's item hop; the saved hop carries its key field code
     * beside the pid.
     */
    private val product = RelationshipSpec("product", "Product", RelationKind.FOREIGN_KEY, "Product", "Product", listOf("name"), true)

    /**
     * A line grid with three kinds of cell: a reference reached through a scoped stock hop and
     * keyed by code, a plain integer, and an amount computed as qty times price, which the save
     * leaves out.
     */
    private val lineNode = node(
        "lines",
        Presentation.LINES,
        fields = listOf(
            field("item", Control.REFERENCE).copy(relationship = product, hops = listOf(LineHop("stock", scoped = true)), keyFields = listOf("code")),
            field("qty", Control.INTEGER),
            field("amount", Control.DECIMAL).copy(compute = Arithmetic.Binary('*', Arithmetic.Name("qty"), Arithmetic.Name("price"))),
        ),
        lines = LinesSpec("query { lines }", "order", orphanRemoval = true),
    )

    /**
     * total is derived, so it is shown but never sent. status offers the single option POSTED,
     * which lockedAs reads as "Posted". address may only be created and is tenant-owned, contact
     * may only be picked, and tags is a link set.
     */
    private val root = node(
        "",
        fields = listOf(
            field("code", Control.TEXT),
            field("qty", Control.INTEGER),
            field("price", Control.DECIMAL),
            field("paid", Control.CHECKBOX),
            field("total", Control.DECIMAL).copy(derived = true),
            field("customer", Control.REFERENCE).copy(relationship = client),
            field("status", Control.TEXT).copy(options = listOf(FieldOption("POSTED", "Posted"))),
        ),
        children = listOf(
            node("address", fields = listOf(field("street", Control.TEXT, "address.street")), modes = listOf(NodeMode.CREATE), tenantOwned = true),
            node("contact", fields = listOf(field("phone", Control.TEXT, "contact.phone")), modes = listOf(NodeMode.PICK)),
            lineNode,
            node("tags", Presentation.LINKS),
        ),
    )

    /**
     * Tenant relation handed to buildNode; the expected save attaches it as {"code":"T1"} to the
     * tenant-owned address and to the scoped stock hop, and not to the root.
     */
    private val tenant = TenantRef("tenant", "code", "T1")

    private val tree = FormTree(
        values = mapOf(
            "code" to "A1", "qty" to "3", "price" to "2.50", "paid" to "", "total" to "7.5", "customer" to "c9",
            "address.street" to "Main", "contact.phone" to "555",
        ),
        linked = mapOf("contact" to json("""{"pid":"p5"}""")),
        lines = mapOf(
            "lines" to LinesState(
                owner = "r1",
                rows = listOf(
                    LineRow(1, pid = "l1", lock = JsonPrimitive(4), values = mapOf("item" to "s1", "qty" to "2"),
                        rows = mapOf("item" to json("""{"pid":"s1","code":"SKU1","name":"Bolt"}"""))),
                    LineRow(2, pid = "l2", removed = true, values = mapOf("item" to "s2", "qty" to "9")),
                    LineRow(3, values = mapOf("item" to "", "qty" to "1")),
                ),
            ),
        ),
        sets = mapOf("tags" to listOf(json("""{"pid":"t1","name":"Red"}"""), json("""{"pid":""}"""), json("""{"name":"none"}"""))),
    )

    /**
     * Loaded rows keyed by node path; the root's row supplies lock 7 for the save, while its pid
     * r1 is not sent.
     */
    private val rows = mapOf("" to json("""{"pid":"r1","lck":7}"""))

    @Test
    fun theSaveInputCarriesTypedFieldsReferencesChildrenLinesAndSets() {
        // EDIT mode with the loaded root row; the !! fails the test if no input is built at all.
        val input = buildNode(root, tree, rows, NodeMode.EDIT, tenant)!!
        val expected = json(
            """{"lck":7,"code":"A1","qty":3,"price":2.5,"paid":false,"customer":{"pid":"c9"},
               "address":{"street":"Main","tenant":{"code":"T1"}},
               "contact":{"pid":"p5"},
               "lines":[{"pid":"l1","lck":4,"stock":{"product":{"pid":"s1","code":"SKU1"},"tenant":{"code":"T1"}},"qty":2},{"qty":1}],
               "tags":[{"pid":"t1"}]}""",
        )
        // The root sends no pid of its own, the derived total and the blank status stay out, the
        // struck line is gone, a line's empty pick is left out and its computed amount never goes.
        assertEquals(expected, input)
    }

    @Test
    fun aNewRecordSendsNoLockAndAnEmptyCreatedChildSendsNothing() {
        // Drops the only address value and every line and set, so anything in the input can come
        // only from root fields.
        val fresh = tree.copy(values = tree.values - "address.street", lines = emptyMap(), sets = emptyMap())
        // An empty rows map means there is no loaded root row, so nothing can supply a lock.
        val input = buildNode(root, fresh, emptyMap(), NodeMode.CREATE, tenant)!!
        assertNull(input["lck"])
        // The tenant link alone never makes a created child.
        assertNull(input["address"])
        // fresh has no lines, so no array is sent, not even an empty one.
        assertNull(input["lines"])

        // Marks only the address child required; the other children keep their flags.
        val required = root.copy(children = root.children.map { if (it.path == "address") it.copy(required = true) else it })
        // The fresh tree has no address value, so CREATE reports address by its path.
        assertEquals(listOf("address"), missingRequired(required, fresh, emptyMap(), NodeMode.CREATE))
        // In EDIT the full tree has street Main, so nothing is missing.
        assertEquals(emptyList<String>(), missingRequired(required, tree, rows, NodeMode.EDIT))
    }

    @Test
    fun aBranchWithoutItsWriteCodeIsViewOnlyAndSendsOnlyItsIdentity() {
        // Gives contact a write code and lets it be edited in place, so whether the caller holds
        // that code decides between sending its fields and sending only its pid.
        val guarded = root.copy(children = root.children.map {
            if (it.path == "contact") it.copy(writeCode = "CONTACT_WRITE", modes = listOf(NodeMode.EDIT)) else it
        })
        // holds is asked about each write code; answering false for every code denies them all.
        val restricted = restrictToAccess(guarded, holds = { false })
        val contact = restricted.children.first { it.path == "contact" }
        assertTrue(contact.viewOnly)
        // Nodes without a write code are untouched.
        assertFalse(restricted.children.first { it.path == "address" }.viewOnly)
        // With the branch view-only, contact goes up as its linked pid alone, without phone 555.
        val input = buildNode(restricted, tree, rows, NodeMode.EDIT, tenant)!!
        assertEquals(json("""{"pid":"p5"}"""), input["contact"])
        // Held, the same branch is edited in place with its fields.
        val held = buildNode(restrictToAccess(guarded, holds = { true }), tree, rows, NodeMode.EDIT, tenant)!!
        assertEquals(json("""{"pid":"p5","phone":"555"}"""), held["contact"])
    }

    @Test
    fun aStoredStatusListedInTheRulesLocksTheRecord() {
        // One rule that locks the record when the stored status is POSTED or VOID.
        val rules = listOf(ReadOnlyRule("status", listOf("POSTED", "VOID")))
        // lockedBy returns the matching rule itself rather than a flag, so the banner can use it.
        assertEquals(rules[0], lockedBy(rules, json("""{"status":"POSTED"}""")))
        assertNull(lockedBy(rules, json("""{"status":"DRAFT"}""")))
        // A JSON null status matches none of the listed values.
        assertNull(lockedBy(rules, json("""{"status":null}""")))
        // With no loaded record, as on create, nothing is locked.
        assertNull(lockedBy(rules, null))
        // The banner reads the status through the field's own options, else as stored.
        assertEquals("Posted", lockedAs(root, rules[0], json("""{"status":"POSTED"}""")))
        assertEquals("VOID", lockedAs(root, rules[0], json("""{"status":"VOID"}""")))
    }

    @Test
    fun aLoadedRecordFillsFieldsAndRelinksChildren() {
        // A record whose qty is 4.0, whose paid is a real boolean and whose customer is an object
        // with a name, with address linked by pid only and contact absent.
        val loaded = json("""{"pid":"r1","code":"B2","qty":4.0,"paid":true,"customer":{"pid":"c3","name":"Acme"},"address":{"pid":"a1"}}""")
        val filled = rootPopulated(tree, root, loaded)
        assertEquals("B2", filled.value("code"))
        // qty is an integer field, so 4.0 is read back as "4" with no fraction.
        assertEquals("4", filled.value("qty"))
        assertEquals("true", filled.value("paid"))
        assertEquals("c3", filled.value("customer"))
        // The reference's display name goes into labels, keyed by the field, while values keeps
        // only the pid.
        assertEquals("Acme", filled.labels["customer"])
        assertEquals("a1", filled.linkedId("address"))
        // A child missing from the row is relinked to nothing, so the old link does not survive.
        assertEquals("", filled.linkedId("contact"))
        // address comes with only a pid, so its street is emptied instead of keeping Main from the
        // old tree.
        assertEquals("", filled.value("address.street"))
    }

    @Test
    fun aNewEntrySeededFromARecordCopiesLinksFieldsConstantsAndLines() {
        // Relationship behind the new order's quote field, displayed by its number.
        val quote = RelationshipSpec("quote", "Quote", RelationKind.FOREIGN_KEY, "Quote", "Quote", listOf("number"), true)
        // A lines node with a qty total written to totalQty, so seeding lines must also refresh
        // that header figure.
        val seededLines = node(
            "lines",
            Presentation.LINES,
            fields = listOf(field("item", Control.REFERENCE), field("qty", Control.INTEGER)),
            lines = LinesSpec("q", "f", false, totals = listOf(LineTotal(Arithmetic.Name("qty"), "totalQty", "totalQty", "Total"))),
        )
        val order = node(
            "",
            fields = listOf(
                field("quote", Control.REFERENCE).copy(relationship = quote),
                field("customer", Control.REFERENCE).copy(relationship = client),
                field("note", Control.TEXT),
                field("status", Control.TEXT),
                field("urgent", Control.CHECKBOX),
            ),
            children = listOf(seededLines),
        )
        // Copies customer from client as a foreign key, note from remarks and status from state,
        // then sets status to DRAFT and urgent to yes. Lines come from the items rows, mapping
        // product to item and quantity to qty, and a row whose quantity is zero is skipped.
        val seed = CompositeSeed(
            source = "Quotes", sourceLabel = "Quote", document = "q", field = "quote",
            link = "quote",
            fields = listOf(SeedCopy("customer", "client", foreignKey = true), SeedCopy("note", "remarks"), SeedCopy("status", "state")),
            set = listOf(SeedConstant("status", "DRAFT"), SeedConstant("urgent", "yes")),
            lines = listOf(
                SeedLines("lines", "items", listOf(SeedCopy("item", "product"), SeedCopy("qty", "quantity")), skipWhenZero = "quantity", document = "q", field = "f"),
            ),
        )
        // The source quote; its pid and number fill the quote link and its label.
        val source = json("""{"pid":"q1","number":"Q-1","client":{"pid":"c1","name":"Acme"},"remarks":"hi","state":"SENT"}""")
        // The second item has quantity 0 and is dropped; the third has its quantity as the string
        // "5" and is still copied.
        val items = listOf(
            json("""{"product":{"pid":"p1","name":"Bolt"},"quantity":2}"""),
            json("""{"product":{"pid":"p2"},"quantity":0}"""),
            json("""{"product":{"pid":"p3"},"quantity":"5"}"""),
        )
        // The key lambda hands out 10, 11, ... in turn, one key for each line that is kept.
        var key = 10
        // Seeds an empty FormTree; the rows for SeedLines are supplied under the name items that
        // it reads from.
        val seeded = seededTree(FormTree(), order, seed, source, mapOf("items" to items)) { key++ }

        assertEquals("q1", seeded.value("quote"))
        assertEquals("Q-1", seeded.labels["quote"])
        assertEquals("c1", seeded.value("customer"))
        assertEquals("Acme", seeded.labels["customer"])
        assertEquals("hi", seeded.value("note"))
        // Constants come after the copies and win; a checkbox constant other than "true" is off.
        assertEquals("DRAFT", seeded.value("status"))
        assertEquals("false", seeded.value("urgent"))

        val copied = seeded.lines.getValue("lines")
        // Seeded lines belong to no saved record yet, and are marked touched, so their total is
        // written into the tree.
        assertEquals("", copied.owner)
        assertTrue(copied.touched)
        // The zero-quantity line is skipped, and keys are drawn in source order.
        assertEquals(listOf(10, 11), copied.rows.map { it.key })
        assertEquals(listOf("p1", "p3"), copied.rows.map { it.value("item") })
        assertEquals(listOf("2", "5"), copied.rows.map { it.value("qty") })
        // The total is 2 + 5 = 7, compared by value so that a scale such as 7.0 still passes.
        assertEquals(0, BigDecimal("7").compareTo(BigDecimal(seeded.value("totalQty"))))
    }
}
