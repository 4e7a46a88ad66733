/*
 * Turns the JSON answer of the INSIGHTS query into BoardPanel values and turns their figures into
 * display text. boardPanels walks insights.panels, and panel picks one payload by the kind string.
 * It reads fields through small JsonObject helpers, so absent, null or mistyped fields mostly fall
 * back to empty strings, zero, false or empty lists. look builds the Look that format and short
 * later take, and both of those round through fixed. rangeDays turns a Grafana range into a pair
 * of ISO day strings.
 */
package com.dratetor.gen2.ui.dashboards.board

import com.dratetor.gen2.ui.dashboards.GrafanaRange
import com.dratetor.gen2.ui.dashboards.resolveRange
import com.dratetor.gen2.ui.dashboards.toLocalInput
import com.dratetor.gen2.ui.format.Decimal
import com.dratetor.gen2.ui.format.formatMoney
import com.dratetor.gen2.ui.format.toPlain
import kotlinx.datetime.minus
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * The read model of a board, pulled in one insights(screen, from, to) call.
 */
val INSIGHTS: String = """
  query Insights(${'$'}screen: String!, ${'$'}from: Date!, ${'$'}to: Date!) {
    insights(screen: ${'$'}screen, from: ${'$'}from, to: ${'$'}to) {
      panels {
        key title description kind error
        grid { x y w h }
        stats { horizontal items { label value signed look { unit decimals } } }
        chart { x labels stacked times look { unit decimals } series { label values colour mark points } }
        table { columns { label gauge look { unit decimals } } rows { text number } }
        gauge { nameHeading valueHeading colour look { unit decimals } bars { label value } }
        pie { donut segmented look { unit decimals } slices { label value colour } }
      }
    }
  }
"""

/** Extracts the board into panels: entries that aren't objects are skipped, the rest stand. */
fun boardPanels(data: JsonObject): List<BoardPanel> {
    // If insights or panels is absent or not of the expected JSON type, the result is an empty
    // board rather than an error.
    val panels = data.obj("insights")?.list("panels") ?: return emptyList()
    return panels.mapNotNull { it as? JsonObject }.map(::panel)
}

/**
 * The payload stays null when kind is unknown or when its section object is absent, and the error
 * fallback below reacts to that.
 */
private fun panel(p: JsonObject): BoardPanel {
    val grid = p.obj("grid")
    val payload = when (p.text("kind")) {
        "STAT" -> p.obj("stats")?.let { s ->
            StatData(
                items = s.objects("items").map {
                    // The stat value is left null when absent, while gauge bars and pie slices
                    // below default theirs to 0.0.
                    StatItem(it.text("label").orEmpty(), it.number("value"), look(it.obj("look")), it.flag("signed"))
                },
                horizontal = s.flag("horizontal"),
            )
        }
        "CHART" -> p.obj("chart")?.let { c ->
            ChartData(
                xName = c.text("x").orEmpty(),
                keys = c.list("labels")?.map { (it as? JsonPrimitive)?.contentOrNull.orEmpty() } ?: emptyList(),
                labels = c.list("labels")?.map { (it as? JsonPrimitive)?.contentOrNull.orEmpty() } ?: emptyList(),
                series = c.objects("series").map { s ->
                    Series(
                        name = s.text("label").orEmpty(),
                        values = s.list("values")?.map { (it as? JsonPrimitive)?.doubleOrNull } ?: emptyList(),
                        color = Palette.of(s.text("colour")),
                        mark = when (s.text("mark")) {
                            "area" -> Mark.AREA
                            "line" -> Mark.LINE
                            "dashed" -> Mark.DASHED
                            else -> Mark.BARS
                        },
                        points = s.flag("points"),
                    )
                },
                stacked = c.flag("stacked"),
                look = look(c.obj("look")),
                times = c.list("times")?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull?.toLong() },
            )
        }
        "GAUGE" -> p.obj("gauge")?.let { g ->
            GaugeData(
                nameColumn = g.text("nameHeading").orEmpty(),
                valueColumn = g.text("valueHeading").orEmpty(),
                items = g.objects("bars").map { (it.text("label").orEmpty()) to (it.number("value") ?: 0.0) },
                color = Palette.of(g.text("colour")),
                look = look(g.obj("look")),
            )
        }
        "PIE" -> p.obj("pie")?.let { pie ->
            PieData(
                slices = pie.objects("slices").map { s ->
                    Slice(s.text("label").orEmpty(), s.number("value") ?: 0.0, Palette.of(s.text("colour")))
                },
                donut = pie.flag("donut"),
                look = look(pie.obj("look")),
                segmented = pie.flag("segmented"),
            )
        }
        "TABLE" -> p.obj("table")?.let { t ->
            val columns = t.objects("columns").map {
                // Unlike the other payloads, a column without a look object gets a null look, not
                // look(null)'s LOCALE default, and that null decides how its cells are read below.
                Column(it.text("label").orEmpty(), it.obj("look")?.let(::look), it.text("gauge")?.let { c -> Palette.of(c) })
            }
            // A row that isn't an array becomes an empty row. Cells are matched to columns by
            // position, so a cell past the last column has no look and is read as text.
            TableData(
                columns = columns,
                rows = t.list("rows")?.map { row ->
                    (row as? JsonArray).orEmpty().mapIndexed { i, cell ->
                        val cellObj = cell as? JsonObject
                        // Columns with a look hold numbers, the rest hold text
                        if (columns.getOrNull(i)?.look == null) cellObj?.text("text") else cellObj?.number("number")
                    }
                } ?: emptyList(),
            )
        }
        else -> null
    }
    // The grid defaults to x 0, y 0, w 24, h 8. The error from the server wins; otherwise the
    // fixed message appears only when no payload could be built.
    return BoardPanel(
        key = p.text("key").orEmpty(),
        title = p.text("title").orEmpty(),
        description = p.text("description").orEmpty(),
        grid = GridPos(grid?.intOf("x") ?: 0, grid?.intOf("y") ?: 0, grid?.intOf("w") ?: 24, grid?.intOf("h") ?: 8),
        data = payload,
        error = p.text("error") ?: if (payload == null) "This panel came without its figures." else null,
    )
}

/**
 * Any unit other than percent, days or plain, including a missing look, maps to LOCALE, and
 * decimals default to 0.
 */
private fun look(l: JsonObject?): Look = Look(
    unit = when (l?.text("unit")) {
        "percent" -> Figure.PERCENT
        "days" -> Figure.DAYS
        "plain" -> Figure.PLAIN
        else -> Figure.LOCALE
    },
    decimals = l?.intOf("decimals") ?: 0,
)

private fun JsonObject.obj(name: String): JsonObject? = this[name] as? JsonObject

private fun JsonObject.list(name: String): JsonArray? = this[name] as? JsonArray

private fun JsonObject.objects(name: String): List<JsonObject> =
    this[name]?.let { (it as? JsonArray)?.mapNotNull { e -> e as? JsonObject } }.orEmpty()

/**
 * JsonNull is itself a JsonPrimitive, so filtering it here makes every helper treat an explicit
 * null like an absent field.
 */
private fun JsonObject.prim(name: String): JsonPrimitive? = (this[name] as? JsonPrimitive)?.takeIf { it !is JsonNull }

private fun JsonObject.text(name: String): String? = prim(name)?.contentOrNull

private fun JsonObject.number(name: String): Double? = prim(name)?.doubleOrNull

private fun JsonObject.intOf(name: String): Int? = prim(name)?.intOrNull

/**
 * Missing, null or non-boolean values all read as false.
 */
private fun JsonObject.flag(name: String): Boolean = prim(name)?.booleanOrNull == true

/** Formats a figure in its look's unit, without K/M scaling. */
fun format(value: Double?, look: Look): String {
    // Null, NaN and infinite values all show as a dash instead of a number.
    if (value == null || value.isNaN() || value.isInfinite()) return "–"
    return when (look.unit) {
        // Percent values are fractions, so 0.125 with 1 decimal becomes fixed(12.5, 1) plus "%".
        Figure.PERCENT -> fixed(value * 100.0, look.decimals) + "%"
        Figure.DAYS -> fixed(value, look.decimals) + " days"
        // PLAIN removes every comma from fixed's output.
        Figure.PLAIN -> fixed(value, look.decimals).replace(",", "")
        Figure.LOCALE -> fixed(value, look.decimals)
    }
}

/** Shortens a number for axis ticks and bar values: 1.2K, 3.4M. Percent is shown as a percentage instead. */
fun short(value: Double, look: Look = Look()): String {
    // Percent ignores look.decimals and never scales, so 0.125 gives trimmed(12.5), which is
    // "12.5%".
    if (look.unit == Figure.PERCENT) return trimmed(value * 100.0) + "%"
    val size = kotlin.math.abs(value)
    // Thresholds compare the absolute size, so -2500 becomes trimmed(-2.5) + "K", which is
    // "-2.5K", and 1500000 becomes "1.5M".
    return when {
        size >= 1e9 -> trimmed(value / 1e9) + "B"
        size >= 1e6 -> trimmed(value / 1e6) + "M"
        size >= 1e3 -> trimmed(value / 1e3) + "K"
        else -> trimmed(value)
    }
}

/**
 * One decimal is shown unless the value rounded to tenths is whole or its size is at least 100.
 * For example, 2.04 gives 20, which is divisible by 10, so the result is "2"; 2.5 gives 25, so the
 * result is "2.5"; 150.3 gives "150".
 */
private fun trimmed(value: Double): String = fixed(value, if ((value * 10).roundToLong() % 10 == 0L || kotlin.math.abs(value) >= 100) 0 else 1)

/**
 * The value is scaled by 10^decimals and rounded to a whole count, so 12.346 with 2 decimals gives
 * 1235. It is held as Decimal(1235, 2), and its plain form goes to formatMoney.
 */
private fun fixed(value: Double, decimals: Int): String = formatMoney(Decimal((10.0.pow(decimals) * value).roundToLong(), decimals).toPlain(), decimals)

/**
 * The Grafana range as ISO days, or null when either end can't be resolved.
 */
fun rangeDays(range: GrafanaRange, now: Long): Pair<String, String>? {
    // Month and year offsets use calendar arithmetic on today's local date, so now-3M subtracts
    // three calendar months. Every other expression goes through resolveRange, and the first ten
    // characters of its local form are kept.
    fun day(expression: String): String? {
        // Only uppercase M and lowercase y match here, so an expression such as now-5m takes the
        // resolveRange path.
        val m = Regex("^now-(\\d+)([My])$").matchEntire(expression)
        return if (m != null) {
            // The first ten characters of toLocalInput(now) are parsed as a LocalDate.
            val today = kotlinx.datetime.LocalDate.parse(toLocalInput(now).take(10))
            val back = m.groupValues[1].toInt()
            val minus = if (m.groupValues[2] == "y") kotlinx.datetime.DatePeriod(years = back) else kotlinx.datetime.DatePeriod(months = back)
            (today - minus).toString()
        } else resolveRange(expression, now)?.let { toLocalInput(it).take(10) }
    }
    // If either end cannot be resolved, the whole range is null rather than half filled.
    val from = day(range.from) ?: return null
    val to = day(range.to) ?: return null
    return from to to
}
