/*
 * Loads a dashboard's panels through a GraphQL query and draws them as a grid of cards. On wide
 * screens the cards sit side by side in weighted rows; below STACK_BELOW they stack in reading
 * order. BoardView owns the load: its LaunchedEffect resolves the range to days, shows a cached
 * answer or the last layout as placeholders, then fetches and stores the fresh answer in
 * BoardAnswers under the signed-in owner. The resulting state picks between an error, a spinner
 * and Grid, which places panels by their grid x, y, w and h and hands each to Panel. Panel draws
 * the title, an optional description toggle and the body, cutting chart data to the days last
 * requested.
 */
package com.dratetor.gen2.ui.dashboards.board

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.dashboards.GrafanaRange
import com.dratetor.gen2.ui.dashboards.fromLocalInput
import com.dratetor.gen2.ui.data.GraphQLClient
import com.dratetor.gen2.ui.format.nowMillis
import com.dratetor.gen2.ui.messages.ShownError
import com.dratetor.gen2.ui.theme.LocalAppTheme

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.koin.compose.koinInject

/**
 * Width of the layout grid in columns; a wide row whose panels' widths sum to less than this is
 * padded, so one column stays a 24th of the row.
 */
private const val GRID_COLUMNS = 24

/**
 * A dashboard laid out as its panels sit on the grid, loaded for the given
 * time range and reloaded when the screen, range, generation or signed-in
 * person changes.
 */
@Composable
fun BoardView(
    screen: String,
    range: GrafanaRange,
    generation: Int,
    modifier: Modifier = Modifier,
    ranged: Boolean = true,
) {
    val client: GraphQLClient = koinInject()
    val sessions: SessionStore = koinInject()
    val current by sessions.session.collectAsState()
    // Cache entries are split by this text, which is null when no one is signed in; as an effect
    // key, a change of person reloads the board.
    val owner = current?.let { "${it.pid}/${it.tenantCode}" }

    // Keyed on screen, so a new screen starts from an empty Loading rather than showing the old
    // screen's panels; other key changes keep the current state until the effect replaces it.
    var state by remember(screen) { mutableStateOf<BoardState>(BoardState.Loading(emptyList())) }
    // What the board was cut to when it last loaded; this is what truncation is
    // measured against, not whatever the picker reads now.
    var shown by remember { mutableStateOf<Pair<Long, Long>?>(null) }

    // A change to any key cancels the running load and starts it again; that cancellation surfaces
    // inside runCatching below, which is why it is rethrown there.
    LaunchedEffect(screen, range, generation, owner) {
        // Times the load through to the first frame drawn after it.
        val started = nowMillis()
        // rangeDays is given the start time, so a relative range resolves against the moment this
        // load began; a null answer ends the effect without a request.
        val window = rangeDays(range, started) ?: run {
            state = BoardState.Failed("The time range is not one this board understands.")
            return@LaunchedEffect
        }
        // The upper bound is the last millisecond of the to day, 23:59 plus 59,999 ms. If that
        // text cannot be read, the fallback is Long.MAX_VALUE minus 60,000, so adding 59,999 lands
        // one below the maximum instead of overflowing; an unreadable start falls back to 0.
        val (from, to) = window
        // Measured against the whole days the request covers.
        shown = if (!ranged) null else {
            (fromLocalInput("${from}T00:00") ?: 0L) to ((fromLocalInput("${to}T23:59") ?: (Long.MAX_VALUE - 60_000)) + 59_999)
        }
        // The key holds the resolved days, not the range itself, so two ranges that resolve to the
        // same days share a cached answer.
        val key = "$screen|$from|$to"

        // A cached answer for this range, kept per signed-in person, is shown
        // at once while a fresh one is fetched.
        val cached = BoardAnswers.get(owner, key)
        if (cached != null) {
            state = BoardState.Ready(cached, true)
        } else {
            // Otherwise the last layout drawn for this screen stands in as
            // placeholders.
            state = BoardState.Loading(BoardAnswers.layout(owner, screen) ?: emptyList())
        }
        // The variables carry the same three values as the key, so the answer stored under key is
        // the one fetched for exactly these values.
        val variables = buildJsonObject { put("screen", screen); put("from", from); put("to", to) }
        // A failed refresh keeps a board that is already shown.
        runCatching { boardPanels(client.execute(INSIGHTS, variables)) }
            .onSuccess { panels ->
                BoardAnswers.put(owner, screen, key, panels)
                // Replaces whichever of the cached board or the placeholders was showing.
                state = BoardState.Ready(panels)
            }
            .onFailure {
                // Without this, a load cancelled by a key change could fall through and set Failed
                // with the cancellation's message.
                if (it is CancellationException) throw it
                if (state !is BoardState.Ready) state = BoardState.Failed(it.message ?: "The board could not be read.")
            }

        // One frame later, once the panels have been drawn.
        withFrameNanos { }
        // The logged time runs from the effect's start, through the request, to the frame after
        // the result was set.
        println("Insights ${screen}: drawn in ${nowMillis() - started} ms")
    }

    // s reads state once, so the smart casts in each branch hold.
    when (val s = state) {
        is BoardState.Failed -> {
            ShownError(s.message)
            Box(modifier.heightIn(min = 96.dp), contentAlignment = Alignment.Center) {
                Text(s.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // With a known layout the panels are drawn as placeholders; without
        // one, a single spinner.
        is BoardState.Loading ->
            if (s.placeholders.isEmpty()) {
                Box(modifier.heightIn(min = 96.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
                }
            } else {
                // Placeholders go through the same Grid as ready panels, with each body showing a
                // spinner instead of data.
                Grid(s.placeholders, loading = true, shown = shown, modifier = modifier)
            }
        is BoardState.Ready -> Grid(s.panels, loading = false, shown = shown, modifier = modifier)
    }
}

@Composable
private fun Grid(
    panels: List<BoardPanel>,
    loading: Boolean,
    shown: Pair<Long, Long>?,
    modifier: Modifier,
) {
    // BoxWithConstraints exposes the width the caller allows, which decides between the stacked
    // and side-by-side layouts; the Column scrolls vertically inside it.
    BoxWithConstraints(modifier) {
        val narrow = maxWidth < STACK_BELOW
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(GAP),
            horizontalAlignment = Alignment.Start,
        ) {
            if (narrow) {
                // Below this width the panels stack in reading order.
                panels.sortedWith(compareBy({ it.grid.y }, { it.grid.x })).forEach {
                    Panel(it, loading, shown, stacked = true, Modifier.fillMaxWidth())
                }
            } else {
                // Panels are grouped by their top row only, and the sorted map keeps rows in
                // ascending y. Each group becomes one Row, so the tallest panel starting at a y
                // sets that whole row's height.
                val byRow = panels.groupBy { it.grid.y }.toSortedMap()
                byRow.forEach { (_, row) ->
                    val height = row.maxOf { it.grid.h }
                    val used = row.sumOf { it.grid.w }
                    // Height spans the tallest panel's grid rows plus the gaps between them: h = 8
                    // gives 8 × 30 + 7 × 8 = 296 dp. Shorter panels in the row fill that same
                    // height.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(ROW * height + GAP * (height - 1)),
                        horizontalArrangement = Arrangement.spacedBy(GAP),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each panel's weight is its column width, so with the spacer the row
                        // divides into 24 parts. Panels of w 6 and 12 leave 6 for the spacer and
                        // take a quarter and a half, less the gaps. If widths sum past 24, there
                        // is no spacer and the panels share the row by ratio.
                        row.sortedBy { it.grid.x }.forEach {
                            Panel(it, loading, shown, stacked = false, Modifier.weight(it.grid.w.toFloat()).fillMaxHeight())
                        }
                        // A row whose panels do not add up to the full width
                        // is padded out rather than stretched.
                        if (used < GRID_COLUMNS) Spacer(Modifier.weight((GRID_COLUMNS - used).toFloat()))
                    }
                }
            }
        }
    }
}

/**
 * One dashboard card: a title row, optional description text, and a body that is a spinner, a
 * per-panel error, a No data note or PanelBody.
 */
@Composable
private fun Panel(
    panel: BoardPanel,
    loading: Boolean,
    shown: Pair<Long, Long>?,
    stacked: Boolean,
    modifier: Modifier,
) {
    var described by remember { mutableStateOf(false) }

    val theme = LocalAppTheme.current
    // The corner radius is twice the theme's radius token, taken as dp.
    Surface(
        modifier,
        shape = RoundedCornerShape(2 * theme.tokens.radius.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // Side by side, the column fills the Row's fixed height so the weighted body can take what
        // remains; stacked, it wraps its content.
        Column(
            Modifier.then(if (stacked) Modifier else Modifier.fillMaxHeight()).padding(start = 12.dp, end = 4.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When there is no description, and so no 36 dp info button, the title is padded
                // by 10 dp above and below in the button's place.
                Text(
                    panel.title,
                    modifier = Modifier.weight(1f).padding(vertical = if (panel.description.isEmpty()) 10.dp else 0.dp),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only panels with a description get the toggle for it.
                if (panel.description.isNotEmpty()) {
                    // The content description flips with the toggle, so screen readers hear
                    // whether the button opens or hides the text.
                    IconButton(
                        onClick = { described = !described },
                        modifier = Modifier.size(36.dp),
                    ) {
                        Icon(
                            Icons.Outlined.Info,
                            contentDescription = if (described) "Hide what ${panel.title} shows" else "What ${panel.title} shows",
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            if (described) {
                Text(
                    panel.description,
                    modifier = Modifier
                        .padding(end = 8.dp, bottom = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Side by side, the body takes the panel's leftover height.
            val body = Modifier.padding(end = 8.dp).fillMaxWidth().then(if (stacked) Modifier else Modifier.weight(1f))
            when {
                // The spinner box's minimum height comes from placeholderHeight, which is zero
                // side by side, where the weight sizes the body instead.
                loading -> Box(body.heightIn(min = placeholderHeight(panel, stacked)), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                }
                // A panel the server could not work out says why, naming the
                // panel rather than blanking it.
                panel.data == null -> {
                    // A missing error message gets fallback text, and the reported error is
                    // prefixed with the panel title so it can be told apart from others.
                    val reason = panel.error ?: "This panel could not be worked out."
                    ShownError("${panel.title}: $reason")
                    Box(body.heightIn(min = 64.dp).semantics { contentDescription = "${panel.title} could not be worked out: $reason" }, contentAlignment = Alignment.Center) {
                        Text(reason, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
                else -> {
                    // Cut here, where the panel is drawn, and not where the
                    // answer is held.
                    val data = if (panel.data is ChartData && shown != null) panel.data.within(shown.first, shown.second) else panel.data
                    // Emptiness is tested on the cut data, so a chart whose cut leaves nothing
                    // shows No data.
                    if (data.empty) {
                        Box(body.heightIn(min = 64.dp).semantics { contentDescription = "No data in ${panel.title}" }, contentAlignment = Alignment.Center) {
                            Text("No data", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        }
                    } else {
                        // The shared body modifier carries the weight here too when side by side.
                        PanelBody(data, stacked, body)
                    }
                }
            }
        }
    }
}

/**
 * How tall a loading panel's body is held.
 */
private fun placeholderHeight(panel: BoardPanel, stacked: Boolean): Dp =
    when {
        // Side by side, the row's fixed height and the body's weight size it, so no minimum is
        // needed.
        !stacked -> 0.dp
        // Stacked, panels of up to four grid rows get 96 dp; taller ones get the stacked chart
        // height.
        panel.grid.h <= 4 -> 96.dp
        else -> STACKED_CHART
    }

/**
 * Grid compares its available width against this with a strict less-than, so at exactly 600 dp the
 * side-by-side layout is used.
 */
val STACK_BELOW = 600.dp

/**
 * Height of one grid row unit; a panel's h multiplies it.
 */
private val ROW = 30.dp
/**
 * Space between panels and between rows; it is also added between the grid rows that a tall panel
 * spans.
 */
private val GAP = 8.dp
