/*
 * Checks boardPanels, which reads the panels list of an insights answer into typed panel data for
 * charts, gauges, tables and stats. It also checks the range helpers: resolveRange turns a time
 * string into milliseconds, rangeDays turns a range into a span of calendar days, and choicesFor
 * builds the preset list a dashboard offers. Every panel test parses the same shared answer. It
 * holds one panel of each drawn kind, a PIE panel without its section and an entry that is no
 * object, so one board covers both the mapping and the skipping.
 */
package com.dratetor.gen2.ui.dashboards

import com.dratetor.gen2.ui.dashboards.board.ChartData
import com.dratetor.gen2.ui.dashboards.board.Figure
import com.dratetor.gen2.ui.dashboards.board.GaugeData
import com.dratetor.gen2.ui.dashboards.board.GridPos
import com.dratetor.gen2.ui.dashboards.board.Mark
import com.dratetor.gen2.ui.dashboards.board.Palette
import com.dratetor.gen2.ui.dashboards.board.StatData
import com.dratetor.gen2.ui.dashboards.board.TableData
import com.dratetor.gen2.ui.dashboards.board.boardPanels
import com.dratetor.gen2.ui.dashboards.board.pointAt
import com.dratetor.gen2.ui.dashboards.board.rangeDays
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Dashboard time ranges, and how an insights answer becomes the panels drawn. */
@RunWith(RobolectricTestRunner::class)
class BoardDataTest {

    /**
     * Parses the text and requires a JSON object at its root.
     */
    private fun answer(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    /**
     * Each panel carries an awkward case: a null chart value, a series with no mark and a hex
     * colour, a gauge bar with no value, a table row that is a string, a stat item with no value,
     * a PIE panel with no section or grid, and a bare string entry.
     */
    private val board = answer(
        """
        {"insights":{"panels":[
          {"key":"c","title":"Meetings","kind":"CHART","grid":{"x":0,"y":0,"w":12,"h":8},
           "chart":{"x":"Week","labels":["W1","W2","W3"],"stacked":true,"times":[1000,2000,3000],"look":{"unit":"plain","decimals":0},
             "series":[{"label":"Held","values":[1,null,3],"colour":"profit","mark":"line","points":true},
                       {"label":"Missed","values":[0,2,1],"colour":"#102030"}]}},
          {"key":"g","title":"Load","kind":"GAUGE","gauge":{"nameHeading":"Person","valueHeading":"Hours","colour":"in","bars":[{"label":"Ann","value":5},{"label":"Bo"}]}},
          {"key":"t","title":"List","kind":"TABLE","table":{"columns":[{"label":"Name"},{"label":"Share","look":{"unit":"percent","decimals":1}}],
             "rows":[[{"text":"Ann"},{"number":0.25}],"not a row"]}},
          {"key":"s","title":"Now","kind":"STAT","stats":{"horizontal":true,"items":[{"label":"Open","value":4,"signed":true},{"label":"None"}]}},
          {"key":"x","title":"Broken","kind":"PIE"},
          "not a panel"
        ]}}
        """.trimIndent(),
    )

    @Test
    fun `a chart keeps its labels as keys, its gaps, colours and marks`() {
        val panels = boardPanels(board)
        // Six entries give five panels. The bare string is skipped, while the PIE panel is kept
        // and carries an error.
        assertEquals(5, panels.size)
        val chart = panels[0].data as ChartData
        assertEquals("Week", chart.xName)
        assertEquals(listOf("W1", "W2", "W3"), chart.keys)
        assertEquals(listOf("W1", "W2", "W3"), chart.labels)
        // Numbers become Doubles and the null stays in place as a gap.
        assertEquals(listOf(1.0, null, 3.0), chart.series[0].values)
        assertEquals(Mark.LINE, chart.series[0].mark)
        // A series without a mark is drawn as bars.
        assertEquals(Mark.BARS, chart.series[1].mark)
        assertEquals(Palette.PROFIT, chart.series[0].color)
        // A named colour maps to its Palette constant, and a hex colour goes through Palette.of.
        assertEquals(Palette.of("#102030"), chart.series[1].color)
        assertTrue(chart.stacked)
        assertEquals(Figure.PLAIN, chart.look.unit)
        assertEquals(GridPos(0, 0, 12, 8), panels[0].grid)
    }

    @Test
    fun `a chart is cut to the range shown, ends included`() {
        val chart = boardPanels(board)[0].data as ChartData
        // Times 1000, 2000 and 3000 cut to 1500–3000 keep 2000 and 3000, the end being inclusive.
        // Labels and series values are cut in step with them.
        val cut = chart.within(1500, 3000)
        assertEquals(listOf("W2", "W3"), cut.labels)
        assertEquals(listOf(null, 3.0), cut.series[0].values)
        assertEquals(listOf(2000L, 3000L), cut.times)
    }

    @Test
    fun `gauges, tables and stats map their own fields`() {
        val panels = boardPanels(board)
        val gauge = panels[1].data as GaugeData
        assertEquals("Person", gauge.nameColumn)
        assertEquals("Hours", gauge.valueColumn)
        // A bar without a value counts as 0.0.
        assertEquals(listOf("Ann" to 5.0, "Bo" to 0.0), gauge.items)
        assertEquals(Palette.IN, gauge.color)
        val table = panels[2].data as TableData
        // Text cells become Strings and number cells Doubles. The row that is only a string
        // becomes an empty row.
        assertEquals(listOf(listOf<Any?>("Ann", 0.25), emptyList<Any?>()), table.rows)
        assertEquals(Figure.PERCENT, table.columns[1].look?.unit)
        assertNull(table.columns[0].look)
        val stat = panels[3].data as StatData
        assertTrue(stat.horizontal)
        assertNull(stat.items[1].value)
        assertTrue(stat.items[0].signed)
        // A panel without its section says so, and a missing grid takes the default place.
        assertNull(panels[4].data)
        assertEquals("This panel came without its figures.", panels[4].error)
        // The PIE panel gave no grid, so it takes the default full-width place: 24 wide against
        // the chart's 12.
        assertEquals(GridPos(0, 0, 24, 8), panels[4].grid)
    }

    @Test
    fun `the hovered point is the nearest drawn one`() {
        val chart = boardPanels(board)[0].data as ChartData
        // These are the drawn x positions of the three points. 60 is 10 from 50 and 30 from 90, so
        // it picks index 1. 500 lies past the last point, so it picks index 2. With no drawn
        // points the answer is null.
        val placed = floatArrayOf(10f, 50f, 90f)
        assertEquals(0, pointAt(0f, placed, chart))
        assertEquals(1, pointAt(60f, placed, chart))
        assertEquals(2, pointAt(500f, placed, chart))
        assertNull(pointAt(10f, FloatArray(0), chart))
    }

    @Test
    fun `relative ranges resolve against now`() {
        val now = 20_000_000L
        // "now-3h" subtracts 3 × 3,600,000 ms. A plain number is read as milliseconds, and a
        // forward offset such as "now+1h" gives null.
        assertEquals(now - 3 * 3_600_000L, resolveRange("now-3h", now))
        assertEquals(now, resolveRange("now", now))
        assertEquals(1234L, resolveRange("1234", now))
        assertNull(resolveRange("now+1h", now))
    }

    @Test
    fun `a range turns into whole days, months and years back by the calendar`() {
        val now = fromLocalInput("2026-03-31T12:00")!!
        // Months and years count back by the calendar: one month before 31 March clamps to 28
        // February.
        assertEquals("2026-02-28" to "2026-03-31", rangeDays(GrafanaRange("now-1M", "now"), now))
        assertEquals("2025-03-31" to "2026-03-31", rangeDays(GrafanaRange("now-1y", "now"), now))
        assertEquals("2026-03-24" to "2026-03-31", rangeDays(GrafanaRange("now-7d", "now"), now))
        assertNull(rangeDays(GrafanaRange("soon", "now"), now))
    }

    @Test
    fun `a default equal to a preset reuses it, any other default leads the list`() {
        // choicesFor returns the choices and the key selected. A default equal to a preset leaves
        // QUICK_RANGES unchanged and selects that preset's key. Any other default is selected as
        // "default" and placed first.
        val (plain, key) = choicesFor(DashboardSpec("CompanyCalendar", "Company calendar", from = "now-7d", to = "now"))
        assertEquals("now-7d", key)
        assertEquals(QUICK_RANGES, plain)
        val (own, ownKey) = choicesFor(DashboardSpec("CompanyCalendar", "Company calendar", from = "now-3d", to = "now"))
        assertEquals("default", ownKey)
        assertEquals(GrafanaRange("now-3d", "now"), own.first().range)
    }
}
