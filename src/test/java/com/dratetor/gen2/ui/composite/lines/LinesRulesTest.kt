/*
 * Tests the lines grid's pure rules: computedText and evaluateExact for Arithmetic cells,
 * sumTotals and withTotals for totals, lineProblems for per-row checks, and fillVariables,
 * runsOnLine and filled for a LineFill that looks a row up and writes the answer back into it.
 * Money is rounded by the cents rule, and decimals are compared by value rather than by text. Each
 * row fixture comes from row, keyed by an int, with removed marking a struck row.
 */
package com.dratetor.gen2.ui.composite.lines

import com.dratetor.gen2.ui.composite.CompositeFieldSpec
import com.dratetor.gen2.ui.composite.FormTree
import com.dratetor.gen2.ui.composite.NodeSpec
import com.dratetor.gen2.ui.composite.Presentation
import com.dratetor.gen2.ui.crud.Control
import com.dratetor.gen2.ui.format.Decimal
import com.dratetor.gen2.ui.format.MoneyRule
import com.dratetor.gen2.ui.format.RoundingMode
import com.dratetor.gen2.ui.format.toPlain
import java.math.BigDecimal
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The lines grid's arithmetic (computed cells, totals and their rounding), its checks, and the
 * fills that look a row up and copy the answer into it.
 */
@RunWith(RobolectricTestRunner::class)
class LinesRulesTest {

    /**
     * Two decimal places rounded half up, so 7.515 becomes 7.52.
     */
    private val cents = MoneyRule(2, RoundingMode.HALF_UP)

    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    /**
     * Compares by BigDecimal value, so 0.010 equals 0.01; on failure the message shows both sides.
     */
    private fun same(expected: String, actual: Decimal) =
        assertEquals("$expected vs ${actual.toPlain()}", 0, BigDecimal(expected).compareTo(BigDecimal(actual.toPlain())))

    /**
     * A row with the given cell texts under an int key.
     */
    private fun row(key: Int, vararg values: Pair<String, String>, removed: Boolean = false) =
        LineRow(key, removed = removed, values = mapOf(*values))

    /**
     * A computed cell, qty times price, with no stored value of its own.
     */
    private val amount = CompositeFieldSpec(
        path = "lines.amount", name = "amount", label = "Amount", control = Control.DECIMAL,
        compute = Arithmetic.Binary('*', Arithmetic.Name("qty"), Arithmetic.Name("price")),
    )

    @Test
    fun aComputedCellIsTheRoundedProductAndBlankWhileItsOperandsAre() {
        // 3 × 2.505 = 7.515, which the cents rule rounds half up to 7.52.
        assertEquals("7.52", computedText(amount, row(1, "qty" to "3", "price" to "2.505"), cents))
        // A row with neither qty nor price gives an empty cell rather than 0.00.
        assertEquals("", computedText(amount, row(1), cents))
        // Subtraction and negation evaluate exactly; unparsable text counts as zero.
        val margin = Arithmetic.Binary('-', Arithmetic.Name("price"), Arithmetic.Negate(Arithmetic.Name("cost")))
        // 2.5 − (−1.25) = 3.75, kept at full precision with no rounding rule applied.
        same("3.75", evaluateExact(margin, mapOf("price" to "2.5", "cost" to "1.25")::getValue))
        // Every name reads "abc", which counts as 0, so 0 − 3 = −3.
        same("-3", evaluateExact(Arithmetic.Binary('-', Arithmetic.Name("a"), Arithmetic.Literal("3")), { "abc" }))
    }

    @Test
    fun totalsRoundPerLineOrOnceAndSkipStruckRows() {
        // Two live rows of 0.005 and a struck row of 100 that no total may include.
        val rows = listOf(row(1, "v" to "0.005"), row(2, "v" to "0.005"), row(3, "v" to "100", removed = true))
        val source = Arithmetic.Name("v")
        val sums = sumTotals(
            rows,
            listOf(
                LineTotal(source, "perLine", "perLine", "Per line", round = TotalRound.LINE, rule = cents),
                LineTotal(source, "whole", "whole", "Whole", round = TotalRound.DOCUMENT, rule = cents),
                LineTotal(source, "raw", "raw", "Raw"),
                // A combining total reads the totals before it by target.
                LineTotal(Arithmetic.Binary('+', Arithmetic.Name("perLine"), Arithmetic.Name("whole")), "both", "both", "Both", combines = true),
            ),
        )
        // Per line: each 0.005 rounds up to 0.01, and 0.01 + 0.01 = 0.02.
        same("0.02", sums[0])
        // Once for the document: 0.005 + 0.005 = 0.010, rounded a single time to 0.01.
        same("0.01", sums[1])
        // With no rule the exact 0.010 is kept.
        same("0.010", sums[2])
        // both adds the already rounded perLine 0.02 and whole 0.01 to give 0.03.
        same("0.03", sums[3])
    }

    @Test
    fun totalsReachTheTreeOnlyForTouchedOrUnownedLines() {
        // A single total of qty, written into the tree under header.total.
        val spec = LinesSpec("q", "f", false, totals = listOf(LineTotal(Arithmetic.Name("qty"), "total", "header.total", "Total")))
        // header.total already holds 99, the figure as loaded.
        val tree = FormTree(values = mapOf("header.total" to "99"))
        val rows = listOf(row(1, "qty" to "2"), row(2, "qty" to "1.5"))
        // Loaded lines nobody touched keep the figure the record carries.
        assertSame(tree, withTotals(tree, spec, LinesState("owner", rows)))
        // Once the lines are touched, 2 + 1.5 = 3.5 replaces 99.
        assertEquals("3.5", withTotals(tree, spec, LinesState("owner", rows, touched = true)).value("header.total"))
        // Lines with no owner are recomputed even when untouched.
        assertEquals("3.5", withTotals(tree, spec, LinesState("", rows)).value("header.total"))
    }

    @Test
    fun everyLiveRowIsCheckedAndTheProblemStaysOnItsRow() {
        // qty and done are required, and amount is computed.
        val node = NodeSpec(
            path = "lines", label = "Lines", entity = "L", entityLabel = "L", displayFields = emptyList(),
            presentation = Presentation.LINES,
            fields = listOf(
                CompositeFieldSpec("lines.qty", "qty", "Qty", Control.INTEGER, required = true),
                CompositeFieldSpec("lines.done", "done", "Done", Control.CHECKBOX, required = true),
                amount,
            ),
        )
        // Row 4 lacks qty, row 7 has a fraction and struck row 9 is blank but ignored, while row
        // 12 is valid. done is required yet never flagged, because it is a checkbox.
        val problems = lineProblems(
            node,
            LinesState("", listOf(row(4, "qty" to ""), row(7, "qty" to "1.5"), row(9, "qty" to "", removed = true), row(12, "qty" to "2"))),
        )
        // Keys are the node path, the row key and the field name, so each problem stays on its
        // row.
        assertEquals(
            mapOf("lines.4.qty" to "Qty is required on every line", "lines.7.qty" to "A whole number."),
            problems,
        )
    }

    /**
     * Runs when item changes. It sends product from the row's item, customer from the header and
     * qty from the row, and copies unitPrice into price and label into name.
     */
    private val fill = LineFill(
        on = listOf("item"),
        field = "lines",
        document = "query Price(\$product: ID!, \$customer: ID, \$qty: Int) { price }",
        args = listOf(
            FillArg("product", header = false, path = "item", foreignKey = true, control = Control.REFERENCE, required = true),
            FillArg("customer", header = true, path = "customer", foreignKey = true, control = Control.REFERENCE, required = false),
            FillArg("qty", header = false, path = "qty", foreignKey = false, control = Control.INTEGER, required = false),
        ),
        set = listOf(FillSet("price", "unitPrice", Control.DECIMAL), FillSet("name", "label", Control.TEXT)),
    )

    @Test
    fun aFillSendsItsArgumentsFromTheRowAndTheHeader() {
        // customer has no value but is linked to c7, so the header argument reads the linked pid.
        val tree = FormTree(values = mapOf("customer" to ""), linked = mapOf("customer" to json("""{"pid":"c7"}""")))
        val line = row(1, "item" to "s1", "qty" to "2")
        // qty "2" goes up as the integer 2, following the argument's INTEGER control.
        assertEquals(json("""{"product":"s1","customer":"c7","qty":2}"""), fillVariables(fill, line, tree))
        assertTrue(runsOnLine(fill, line, tree))
        // An optional argument that reads nothing is left out; a required one cancels the run.
        assertEquals(json("""{"product":"s1"}"""), fillVariables(fill, row(1, "item" to "s1"), FormTree()))
        assertNull(fillVariables(fill, row(1, "qty" to "2"), tree))
        // A struck row never runs a fill, even with its item set.
        assertFalse(runsOnLine(fill, row(1, "item" to "s1", removed = true), tree))
    }

    @Test
    fun aFillAnswerIsCopiedIntoTheRowAndKeepHoldsWhatItLacks() {
        val line = row(1, "item" to "s1", "price" to "1", "name" to "Old")
        // unitPrice comes as the number 2.50 and label as JSON null.
        val answer = json("""{"unitPrice":2.50,"label":null}""")
        val filled = filled(line, fill, answer)
        // 2.50 is written into the cell as "2.5".
        assertEquals("2.5", filled.value("price"))
        // By default a null answer blanks the cell it sets.
        assertEquals("", filled.value("name"))
        // Cells not named in set are left as they were.
        assertEquals("s1", filled.value("item"))
        // With keep = true, name stays Old because the answer has no usable label.
        assertEquals("Old", filled(line, fill, answer, keep = true).value("name"))
    }
}
