/*
 * Defines paging and alpha constants plus icons that the lucide builder draws from SVG path
 * strings; only the two chevrons are internal, so the rest of the module can use them.
 */
package com.dratetor.gen2.ui.daybook

import androidx.compose.ui.graphics.vector.ImageVector
import com.dratetor.gen2.ui.menu.LucideBuilder
import com.dratetor.gen2.ui.menu.lucide
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dratetor.gen2.ui.auth.SessionStore
import com.dratetor.gen2.ui.composite.ReportRunner
import com.dratetor.gen2.ui.crud.SmallWidth
import com.dratetor.gen2.ui.crud.windowWidth
import com.dratetor.gen2.ui.format.FieldDefault
import com.dratetor.gen2.ui.format.Formats
import com.dratetor.gen2.ui.messages.ShownError
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.MutableState
import com.dratetor.gen2.ui.common.MoreItem
import com.dratetor.gen2.ui.common.MoreMenu
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Surface
import androidx.compose.ui.window.DialogProperties
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.common.DateKind
import com.dratetor.gen2.ui.common.DateField
import com.dratetor.gen2.ui.common.typedDay
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.platform.CoversPage
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.shortcut
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Card
import com.dratetor.gen2.ui.format.formatMoney
import androidx.compose.material3.Icon
import com.dratetor.gen2.ui.common.Tooltip
import androidx.compose.foundation.layout.RowScope
import com.dratetor.gen2.ui.data.csvBytes
import com.dratetor.gen2.ui.data.exportFilename
import com.dratetor.gen2.ui.platform.saveFile
import java.util.Locale

private const val PAGE = 50
private const val STALE_ALPHA = 0.4f

internal val ChevronLeft: ImageVector = lucide("chevron-left") { path("m15 18-6-6 6-6") }
internal val ChevronRight: ImageVector = lucide("chevron-right") { path("m9 18 6-6-6-6") }
/**
 * Combines several paths with a circle of radius 6 centred at 16,16 in one icon.
 */
private val CalendarClock: ImageVector =
    lucide("calendar-clock") {
        path("M21 7.5V6a2 2 0 0 0-2-2H5a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h3.5")
        path("M16 2v4"); path("M8 2v4"); path("M3 10h5")
        path("M17.5 17.5 16 16.3V14")
        circle(16f, 16f, 6f)
    }
private val ChevronDown: ImageVector = lucide("chevron-down") { path("m6 9 6 6 6-6") }

private const val MAX_PAGE_END = 1000

/*
 * Shows one day book as a filtered, paged list with a totals strip, grouped rows and a Print
 * action. Filters, page, offset, error and loading flags live in a view model keyed by the day
 * book name, and the local vars below read and write it directly. Any change to tab, period, date
 * basis, person or offset reruns one effect that reads a 50-row page. Every filter change also
 * calls restart, so the list always begins again at the first row. Printing runs separately
 * through the report runner with the same filters.
 */
@Composable
fun DayBookScreen(
  spec: DayBookSpec,
  canOpen: (screen: String) -> Boolean,
  onOpen: (screen: String, pid: String) -> Unit,
) {
  val repository: DayBookRepository = koinInject()
  val reports: ReportRunner = koinInject()
  val scope = rememberCoroutineScope()
  val printingState = remember { mutableStateOf(false) }
  var printing by printingState
  val session by koinInject<SessionStore>().session.collectAsStateWithLifecycle()
  val timeZone = session?.timeZone
  // Today is the session's default TODAY value parsed as a date, and it is recomputed only when
  // the time zone changes.
  val today = remember(timeZone) {
    LocalDate.parse(Formats.defaultValue(false, FieldDefault.TODAY, timeZone))
  }
  // One view model per day book, keyed by its name, keeps the period, tab and loaded page.
  val model: DayBookViewModel = koinViewModel(key = "daybook:${spec.name}") { parametersOf(spec, today) }
  // These delegated vars go straight to the view model, so assignments here update its state
  // rather than local copies.
  var tab by model::tab
  var period by model::period
  var datedBy by model::datedBy
  var entered by model::entered
  var createdBy by model::createdBy
  var offset by model::offset
  var page by model::page
  var error by model::error
  var loading by model::loading
  val people = model.people ?: emptyList()
  // People are fetched once per model. The isActive check drops the result if the effect was
  // cancelled while it waited.
  LaunchedEffect(model) {
    if (model.people != null) return@LaunchedEffect
    val loaded = repository.people(spec)
    if (isActive) model.people = loaded
  }
  // Entered is not a key, so toggling "Show entered" never rereads. It only changes the columns
  // and what Print sends.
  LaunchedEffect(tab, period, datedBy, createdBy, offset) {
    // Each read takes a new generation number. If read 3 is cancelled because read 4 started, read
    // 3's finally sees reads equal to 4 and leaves loading alone.
    model.reads += 1
    val generation = model.reads
    loading = true
    // The question is captured before the suspend, so answered records the filters this page was
    // actually read for, even if they change mid-read.
    val question = model.question
    try {
      // An empty person code means everyone and is sent as null. Pages are always 50 rows,
      // starting at offset.
      page = repository.page(spec, tab, period, datedBy, createdBy.ifEmpty { null }, PAGE, offset)
      model.answered = question
      error = null
    } catch (t: CancellationException) {
      throw t
    } catch (t: Exception) {
      // Page is not cleared on failure, so the last good page stays visible under the error.
      error = t.message ?: "The Day Book could not be read."
    } finally {
      // Only the latest read clears the loading flag.
      if (model.reads == generation) loading = false
    }
  }
  // Resetting offset together with a filter change happens in one snapshot, so only one read is
  // launched.
  val restart = { offset = 0 }
  // A narrow window stacks the heading and the navigator; a wide one keeps them on one wrapping row.
  val phone = windowWidth() < SmallWidth
  // Tabs are matched by label. With no match, units is false.
  val currentTab = spec.tabs.firstOrNull { it.label == tab }
  val units = currentTab?.units == true
  // The dialog flag is keyed by the day book name, so it closes when another day book is shown.
  val askingState = remember(spec.name) { mutableStateOf(false) }
  var asking by askingState
  if (asking) {
    CustomRangeDialog(
      period,
      spec.maxRange,
      { from, to ->
        period = Period(PeriodUnit.CUSTOM, from, to)
        asking = false
        restart()
      },
      { asking = false },
    )
  }
  // The navigator is a lambda taking a Modifier so each layout can place the same navigator
  // differently.
  val navigator: @Composable (Modifier) -> Unit = { navModifier ->
    DayBookNavigator(
      range = period,
      onRange = { next ->
        period = next
        restart()
      },
      onCustom = { asking = true },
      compact = phone,
      modifier = navModifier,
    )
  }
  Column(
    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
      .padding(if (phone) 8.dp else 12.dp),
  ) {
    // Print stays disabled while printing and until a first page exists. It prints from the
    // current filters, not from the loaded page.
    val controls = @Composable {
      // Today, the period unit, and the "more" menu (entered dates, PDF and CSV export).
      dayBookControls(
        today, phone, restart, model, askingState, model, model, scope, printingState,
        reports, spec, model, model, model, model, units,
      )
      Button(
        onClick = {
          printing = true
          scope.launch {
            try {
              reports.print(spec, tab, period, datedBy, createdBy.ifEmpty { null }, entered, units)
            } catch (t: CancellationException) {
              throw t
            } catch (t: Exception) {
              error = t.message ?: "The Day Book could not be printed."
            } finally {
              // The printing flag is cleared on success, failure and cancellation alike.
              printing = false
            }
          }
        },
        enabled = !printing && page != null,
      ) {
        Text(if (printing) "Printing\u2026" else "Print")
      }
    }
    if (phone) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Weight gives the title whatever width the Print button leaves, cutting it with an
        // ellipsis.
        Text(
          spec.label,
          modifier = Modifier.weight(1f),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          style = MaterialTheme.typography.headlineSmall,
        )
        controls()
      }
      navigator(Modifier.fillMaxWidth().padding(top = 4.dp))
    } else {
      FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
      ) {
        Text(spec.label, modifier = Modifier.padding(end = 8.dp), style = MaterialTheme.typography.headlineSmall)
        // The weighted spacer pushes the navigator and Print to the end of the title's line while
        // they fit on it.
        Spacer(Modifier.weight(1f))
        navigator(Modifier)
        controls()
      }
    }
    FlowRow(
      modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp),
      itemVerticalAlignment = Alignment.CenterVertically,
    ) {
      // Chip labels come from the enum name with only its first letter capitalised, so POSTED
      // becomes "Posted".
      for (by in DatedBy.entries) {
        FilterChip(
          selected = datedBy == by,
          onClick = {
            datedBy = by
            restart()
          },
          label = { Text(by.name.lowercase().replaceFirstChar { it.uppercase() }) },
        )
      }
      FilterChip(selected = entered, onClick = { entered = !entered }, label = { Text("Show entered") })
      // "Everyone" is selected exactly when no person pid is set.
      FilterChip(
        selected = createdBy.isEmpty(),
        onClick = {
          createdBy = ""
          restart()
        },
        label = { Text("Everyone") },
      )
      for (person in people) {
        FilterChip(
          selected = createdBy == person.pid,
          onClick = {
            createdBy = person.pid
            restart()
          },
          label = { Text(person.name) },
        )
      }
    }
    FlowRow(
      modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      for (each in spec.tabs) {
        FilterChip(
          selected = tab == each.label,
          onClick = {
            tab = each.label
            restart()
          },
          label = { Text(each.label) },
        )
      }
    }
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
    // Errors are shown above the page, which may still hold an earlier result.
    error?.let {
      ShownError(it)
      Text(it, modifier = Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.error)
    }
    val shown = page
    // With no page yet, the spinner shows only while reading. After a failed first read, only the
    // error remains.
    if (shown == null) {
      if (loading) {
        Row(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
          Text("Reading the day\u2026", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
      }
    } else {
      // The whole page is dimmed to 40% while the model reports it stale.
      Column(Modifier.fillMaxWidth().alpha(if (model.stale) STALE_ALPHA else 1f)) {
        FlowRow(
          modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
          horizontalArrangement = Arrangement.spacedBy(20.dp),
          verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          for (figure in shown.strip) {
            Column {
              Text(
                figure.label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
              )
              Text(
                figureText(figure),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
              )
            }
          }
        }
        // Hidden lists what the page left out for lack of access, named through plural.
        if (shown.hidden.isNotEmpty()) {
          Text(
            "Not shown: ${shown.hidden.joinToString(", ") { plural(it) }} (no access)",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
          )
        }
        // Left-out rows exist only when dating by posted or entered time. For example, leftOut 1
        // under POSTED reads "1 dated in this period has no record of when it was posted, so it is
        // left out here."
        if (datedBy != DatedBy.DATE && shown.leftOut > 0) {
          Text(
            "${shown.leftOut} dated in this period ${if (shown.leftOut == 1) "has" else "have"} no record of when " +
              "${if (shown.leftOut == 1) "it was" else "they were"} " +
              "${if (datedBy == DatedBy.POSTED) "posted" else "entered"}, so " +
              "${if (shown.leftOut == 1) "it is" else "they are"} left out here. Date by Date to see them.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
          )
        }
        if (shown.rows.isEmpty()) {
          Text(
            "Nothing in this period.",
            modifier = Modifier.padding(vertical = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
        // Every cancelled group shares one open flag, so opening one heading unfolds all cancelled
        // groups. Other groups get null and have no fold control.
        for ((group, rows) in pageGroups(shown)) {
          // Cancelled entries stay folded until opened.
          val folded = group.cancelled && !model.cancelledOpen
          GroupHeading(group, if (group.cancelled) folded else null) {
            model.cancelledOpen = !model.cancelledOpen
          }
          if (folded) continue
          // Column headings are drawn only in the wide layout, once per unfolded group.
          if (!phone) Header(units, entered)
          for (row in rows) {
            // The open action is remembered per row and onOpen so the same lambda is kept across
            // recompositions. It is null when the row's screen may not be opened.
            val open: (() -> Unit)? = if (canOpen(row.screen)) {
              remember(onOpen, row) { { onRowOpened(onOpen, row) } }
            } else {
              null
            }
            if (phone) {
              RowCard(row, units, open)
            } else {
              RowLine(row, units, entered, open)
            }
          }
        }
        // Paging controls appear only when the total exceeds one 50-row page.
        if (shown.total > PAGE) {
          Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // For example, offset 50 with 50 rows of 137 reads "51–100 of 137".
            Text(
              "${shown.offset + 1}\u2013${shown.offset + shown.rows.size} of ${shown.total}",
              style = MaterialTheme.typography.bodySmall,
            )
            TextButton(
              onClick = { offset = (offset - PAGE).coerceAtLeast(0) },
              enabled = offset > 0,
            ) {
              Text("Previous")
            }
            TextButton(
              onClick = { offset += PAGE },
              enabled = offset + PAGE < shown.total && offset + 100 <= MAX_PAGE_END,
            ) {
              Text("Next")
            }
          }
          // The note explains the cap only when it is what stops paging, for example offset 950
          // with 1200 rows in total.
          if (offset + 100 > MAX_PAGE_END && offset + PAGE < shown.total) {
            Text(
              "The Day Book pages through its first 1000 rows. Narrow the period or choose one person.",
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              style = MaterialTheme.typography.bodySmall,
            )
          }
        }
      }
    }
  }
}

/*
 * Draws the day book's period controls: a step navigator, a Today button, a period-unit selector
 * and a "more" menu with an entered-dates toggle and PDF or CSV export. Shared state lives in
 * DayBookViewModel properties, passed in as separate delegate parameters, and in two MutableState
 * flags: one for the custom-range prompt and one for a PDF in progress. Every handler that changes
 * the period or dating writes the new value first and then calls restart, so the reload reads it.
 * A custom range takes two steps: one control raises the prompt, and pickCustomPeriod later
 * applies the range.
 */
/** Starts the listing again from its first row. */
private fun resetOffset(offsetDelegate: DayBookViewModel) {
    offsetDelegate.offset = 0
}

/** Applies a custom from–to range, reloads and closes the range prompt. */
private fun pickCustomPeriod(
    restart: () -> Unit,
    periodDelegate: DayBookViewModel,
    askingDelegate: MutableState<Boolean>,
    from: LocalDate,
    to: LocalDate,
) {
    // The period must be stored before restart runs, or the reload would still use the old range.
    periodDelegate.period = Period(PeriodUnit.CUSTOM, from, to)
    restart()
    // The prompt closes only after the new range is in place and the reload has been started.
    askingDelegate.value = false
}

/**
 * Links the navigator to the shared period, so each step forward or back replaces the period with
 * step(dir) and reloads.
 */
@Composable
private fun dayBookNavigator(
    phone: Boolean,
    askingDelegate: MutableState<Boolean>,
    periodDelegate: DayBookViewModel,
    restart: () -> Unit,
    modifier: Modifier,
) {
    // Remembering onAsk with askingDelegate as its key keeps the same lambda across recompositions
    // while the same state object is passed in.
    PeriodNavigator(
        period = periodDelegate.period,
        phone = phone,
        onStep = { dir ->
            periodDelegate.period = periodDelegate.period.step(dir)
            restart()
        },
        onAsk = remember(askingDelegate) { { askingDelegate.value = true } },
        modifier = modifier,
    )
}

/**
 * Several parameters share the DayBookViewModel type, and each handler reads or writes only the
 * property its name points to.
 */
@Composable
private fun dayBookControls(
    today: LocalDate,
    phone: Boolean,
    restart: () -> Unit,
    periodDelegate: DayBookViewModel,
    askingDelegate: MutableState<Boolean>,
    enteredDelegate: DayBookViewModel,
    datedByDelegate: DayBookViewModel,
    scope: CoroutineScope,
    printingDelegate: MutableState<Boolean>,
    reports: ReportRunner,
    spec: DayBookSpec,
    tabDelegate: DayBookViewModel,
    createdByDelegate: DayBookViewModel,
    errorDelegate: DayBookViewModel,
    pageDelegate: DayBookViewModel,
    units: Boolean,
) {
    // On phones, only 8 dp of horizontal padding is used, so the button fits beside the narrower
    // selector.
    val edge = if (phone) PaddingValues(horizontal = 8.dp) else ButtonDefaults.ContentPadding
    // Moves the period so it surrounds today. The button is disabled while the current period
    // already holds today, so a click always changes something.
    OutlinedButton(
        onClick = {
            periodDelegate.period = periodDelegate.period.around(today)
            restart()
        },
        enabled = !periodDelegate.period.holds(today),
        contentPadding = edge,
    ) { Text("Today") }
    // Option values are enum names, and onChange turns one back into a unit with valueOf.
    SelectField(
        label = "Period",
        value = periodDelegate.period.unit.name,
        options = PeriodUnit.entries.map { SelectOption(it.name, it.label) },
        onSelect = {
            if (it == "CUSTOM") {
                // CUSTOM leaves the period unchanged here. It only raises the prompt, and no
                // reload happens until a range is picked.
                askingDelegate.value = true
            } else {
                // Any other unit is rebuilt around the current anchor, so switching units keeps
                // the same reference date.
                periodDelegate.period = Period(PeriodUnit.valueOf(it), periodDelegate.period.anchor)
                restart()
            }
        },
        modifier = Modifier.width(if (phone) 120.dp else 136.dp),
        textStyle = if (phone) MaterialTheme.typography.bodyMedium else null,
    )
    // Export and the entered-dates toggle live behind a "more" menu.
    MoreMenu(
        items =
            listOf(
                MoreItem(
                    "Entered dates",
                    selected = enteredDelegate.entered,
                    onClick = {
                        enteredDelegate.entered = !enteredDelegate.entered
                        if (
                            !enteredDelegate.entered &&
                            datedByDelegate.datedBy == DatedBy.ENTERED
                        ) {
                            // Hiding entered dates while rows are dated by ENTERED falls back to
                            // DATE. Otherwise the list would stay dated by a field that is no
                            // longer shown.
                            datedByDelegate.datedBy = DatedBy.DATE
                            // A reload happens only in this fallback case. Simply toggling the
                            // flag does not reload.
                            restart()
                        }
                    },
                ),
                MoreItem(
                    "Export",
                    items =
                        listOf(
                            MoreItem(
                                "PDF",
                                disabled = printingDelegate.value,
                                onClick = {
                                    printingDelegate.value = true
                                    scope.launch {
                                        // The printing flag is raised before the coroutine starts,
                                        // which disables the PDF item against repeat clicks. The
                                        // flag and the error setter are both handed to exportPdf.
                                        exportPdf(
                                            reports,
                                            spec,
                                            tabDelegate.tab,
                                            periodDelegate.period,
                                            datedByDelegate.datedBy,
                                            createdByDelegate.createdBy,
                                            errorDelegate::error,
                                            printingDelegate,
                                        )
                                    }
                                },
                            ),
                            MoreItem(
                                "CSV",
                                disabled = pageDelegate.page == null,
                                onClick = {
                                    pageDelegate.page?.let {
                                        // This export runs synchronously from the loaded page, so
                                        // it covers only the rows on screen. It is skipped when no
                                        // page has loaded yet.
                                        exportTab(
                                            spec,
                                            tabDelegate.tab,
                                            periodDelegate.period,
                                            it,
                                            units,
                                            enteredDelegate.entered,
                                        )
                                    }
                                },
                            ),
                        ),
                    summary = "PDF: the whole period, up to its first 1000 rows. " +
                        "CSV: the rows on this page.",
                ),
            ),
    )
}

/*
 * Compose controls for the day book screen: a row of date-basis and creator filters, and a
 * navigator that steps through periods. The filter and tab handlers store the chosen value in the
 * view model through setter helpers and only then call restart, so restart always runs after the
 * new setting is in place. Opening a row passes that row's screen and pid to the caller. The
 * navigator keeps no state of its own and reports back only through its callbacks.
 */
/**
 * The filters: a "Dated by" chip per date basis (the entered basis only when
 * entered dates are available), plus a creator selector that renders only
 * when there are people to choose from. Each change calls [restart].
 */
@Composable
@Suppress("LongParameterList")
private fun FlowRowScope.FilterRow(
    people: List<DayBookPerson>,
    entered: DayBookViewModel,
    datedBy: DayBookViewModel,
    restart: () -> Unit,
    createdBy: DayBookViewModel,
) {
    Text("Dated by:", style = MaterialTheme.typography.bodyMedium)
    // Every basis except ENTERED is always shown, and ENTERED appears only when getEntered is
    // true. Chips follow the declaration order of DatedBy, and a chip is marked selected when it
    // equals the current basis.
    DatedBy.entries
        .filter { it != DatedBy.ENTERED || getEntered(entered) }
        .forEach { basis ->
        FilterChip(
            selected = getDatedBy(datedBy) == basis,
            onClick = { onDatedBySelected(basis, restart, datedBy) },
            label = { Text(basis.label) },
        )
    }
    // This gap keeps the creator selector apart from the date chips.
    Spacer(Modifier.width(16.dp))
    // Hidden when there is nobody to pick.
    if (people.isNotEmpty()) {
        val creator = getCreatedBy(createdBy)
        val options =
            buildList {
                // The Everyone option always comes first, ahead of the people.
                add(SelectOption("", "Everyone"))
                // mapTo adds to the list being built, with each person's pid as the option value
                // and their name as its label, in the same order as people.
                people.mapTo(this) { SelectOption(it.pid, it.name) }
            }
        SelectField(
            label = "Created By",
            value = creator,
            options = options,
            onSelect = { onCreatedBySelected(restart, createdBy, it) },
            modifier = Modifier.width(220.dp),
        )
    }
}

private fun onDatedBySelected(
    basis: DatedBy,
    restart: () -> Unit,
    datedBy: DayBookViewModel,
) {
    // The basis is stored before restart is called, so restart already sees the new value.
    setDatedBy(datedBy, basis)
    restart()
}

private fun onCreatedBySelected(restart: () -> Unit, createdBy: DayBookViewModel, value: String) {
    // The creator value is the chosen option's value, meaning either a pid or the Everyone entry.
    setCreatedBy(createdBy, value)
    restart()
}

private fun onTabSelected(
    each: DayBookTab,
    restart: () -> Unit,
    tab: DayBookViewModel,
) {
    // The tab's label is stored, not the tab itself, and it is stored before restart runs.
    setTab(tab, each.label)
    restart()
}

/** Opens the row's screen for its pid. */
private fun onRowOpened(
    onOpen: (screen: String, pid: String) -> Unit,
    row: DayBookRow,
) {
    // The callback takes the screen first and the pid second.
    onOpen(row.screen, row.pid)
}

/** Whether the entered dates are on show. */
private fun getEntered(entered: DayBookViewModel): Boolean = entered.entered

/** The date basis rows are dated by. */
private fun getDatedBy(datedBy: DayBookViewModel): DatedBy = datedBy.datedBy

/** The person filter: a pid, or "" for everyone. */
private fun getCreatedBy(createdBy: DayBookViewModel): String = createdBy.createdBy

/** Stores the date basis; the caller restarts the listing. */
private fun setDatedBy(datedBy: DayBookViewModel, basis: DatedBy) {
    datedBy.datedBy = basis
}

/** Stores the person filter; the caller restarts the listing. */
private fun setCreatedBy(createdBy: DayBookViewModel, pid: String) {
    createdBy.createdBy = pid
}

/** Stores the tab by its label; the caller restarts the listing. */
private fun setTab(tab: DayBookViewModel, label: String) {
    tab.tab = label
}

/**
 * The period stepper of the screen's header: step back, the period's label (for a custom range,
 * a link that asks for new dates through [onCustom]) and step forward. Every new period goes to
 * [onRange]; the unit itself is picked beside Print.
 */
@Composable
private fun DayBookNavigator(
    range: Period,
    onRange: (Period) -> Unit,
    onCustom: () -> Unit,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    PeriodNavigator(
        period = range,
        phone = compact,
        onStep = { dir -> onRange(range.step(dir)) },
        onAsk = onCustom,
        modifier = modifier,
    )
}

/**
 * Previous and next step buttons around the period label. For a custom period the
 * label is underlined in the primary colour and clickable to change the dates; on
 * phones the label takes the remaining width of the row.
 */
@Composable
private fun PeriodNavigator(
    period: Period,
    phone: Boolean,
    onStep: (Int) -> Unit,
    onAsk: () -> Unit,
    modifier: Modifier,
) {
    // This single flag decides the label's colour, its underline and whether it can be clicked.
    val custom = period.unit == PeriodUnit.CUSTOM

    Row(
        modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A step of -1 moves back one period unit, and the accessibility description names that
        // unit's label.
        TextButton(onClick = { onStep(-1) }, modifier = Modifier.semantics { contentDescription = "Previous ${period.unit.label}" }) { Text("<") }
        // On phones, weight(1f) lets the label fill the space between the buttons, so the next
        // button sits at the far end. maxLines = 1 keeps the row to one line, and for periods that
        // are not custom the label has no click action.
        Text(
            period.label,
            modifier = (if (phone) Modifier.weight(1f) else Modifier)
                .then(if (custom) Modifier.clickable(onClickLabel = "Change the dates", onClick = onAsk) else Modifier),
            color = if (custom) MaterialTheme.colorScheme.primary else Color.Unspecified,
            textAlign = TextAlign.Center,
            textDecoration = if (custom) TextDecoration.Underline else null,
            maxLines = 1,
            style = MaterialTheme.typography.titleSmall,
        )
        // A step of +1 moves forward one period unit.
        TextButton(onClick = { onStep(1) }, modifier = Modifier.semantics { contentDescription = "Next ${period.unit.label}" }) { Text(">") }
    }
}

/*
 * Shows a modal for typing a custom from/to day range, capped by a DayBookSpan. Both boxes keep
 * raw text in remembered state, and every recomposition re-parses that text with typedDay and
 * derives a single problem message. apply calls onApply only while that message is null. The
 * content composable receives the two text states, the parsed dates, the problem and apply.
 */
@Composable
private fun CustomRangeDialog(
    initial: Period,
    max: DayBookSpan,
    onApply: (LocalDate, LocalDate) -> Unit,
    onCancel: () -> Unit,
) {
    // Each box's text is the source of truth; a date that doesn't parse only
    // marks the field invalid, and the problem line names it.
    val from = remember { mutableStateOf(initial.from.toString()) }
    val to = remember { mutableStateOf(initial.to.toString()) }
    // Parsed anew on each recomposition; null means typedDay did not accept the text.
    val fromDate = typedDay(from.value)
    val toDate = typedDay(to.value)
    // The first blocking reason, or null when the range will apply.
    val problem = when {
        fromDate == null -> "From: a date, yyyy-mm-dd."
        toDate == null -> "To: a date, yyyy-mm-dd."
        else -> customProblem(fromDate, toDate, max)
    }
    // The problem guard lets a trigger do nothing while the range is invalid. The non-null
    // assertions hold because problem is null only when both dates parsed.
    val apply: () -> Unit = {
        if (problem == null) onApply(fromDate!!, toDate!!)
    }
    // The platform default width is turned off, so the Surface's 280 to 400dp bounds decide the
    // width.
    AppDialog(
        onDismiss = onCancel,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        CoversPage()
        // A modal holds keyboard focus above the shell, so the panel brings
        // its own shortcut layer.
        ShortcutLayer {
            Surface(
                modifier = Modifier.padding(8.dp).widthIn(min = 280.dp, max = 400.dp),
                shape = AlertDialogDefaults.shape,
                color = AlertDialogDefaults.containerColor,
                tonalElevation = AlertDialogDefaults.TonalElevation,
            ) {
                CustomRangeDialogContent(problem, max, fromDate, toDate, from, to, onCancel, apply)
            }
        }
    }
}

/**
 * Gives a full-width, single-line day entry with the text shortcut role and 20dp of side padding.
 */
@Composable
private fun CustomRangeDateBox(label: String, value: String, onValue: (String) -> Unit) {
    DateField(
        label,
        value,
        onValue,
        DateKind.DATE,
        Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        role = ShortcutRole.TEXT,
    )
}

/*
 * Renders the body of the custom date-range dialog; the caller owns all state. The date boxes
 * write the raw text straight into the caller's two MutableState values. The caller parses that
 * text and passes back the results as fromParsed, toParsed and problem. Here those results only
 * choose the message, its colour and whether Apply is enabled.
 */
// This part shows the content of the custom date-range dialog: a scrollable column holding
// the title, the two date fields, a validation message and the cancel and apply buttons.
// Members used here that are declared in other parts of the file:
//   private fun CustomRangeDateBox(label: String, value: String, onValue: (String) -> Unit)
@Composable
private fun CustomRangeDialogContent(
    problem: String?,
    max: DayBookSpan,
    fromParsed: LocalDate?,
    toParsed: LocalDate?,
    fromText: MutableState<String>,
    toText: MutableState<String>,
    onCancel: () -> Unit,
    onApply: () -> Unit,
) {
    // The column pads only vertically and scrolls, so the whole dialog stays reachable when height
    // is short; each child adds its own 20.dp horizontal padding.
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Custom period", Modifier.padding(horizontal = 20.dp),
            style = MaterialTheme.typography.headlineSmall,
        )
        // Edits go straight into the caller's state, and a new problem arrives on the next
        // recomposition.
        CustomRangeDateBox("From", fromText.value) { fromText.value = it }
        CustomRangeDateBox("To", toText.value) { toText.value = it }
        // Shows the problem, or the span limit when there is none
        val message = problem ?: "At most ${max.label} at once."
        // Error colour needs a problem and both dates parsed; if only From parses and To is still
        // null, the problem shows in the muted colour.
        val messageColor = if (problem != null && fromParsed != null && toParsed != null)
            MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
        Text(message, Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.bodySmall,
            color = messageColor)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel is bound both to the click and to a shortcut tagged ShortcutAction.CANCEL.
            TextButton(onClick = onCancel, Modifier.shortcut(onCancel, action = ShortcutAction.CANCEL)) {
                Text("Cancel")
            }
            // The button and its shortcut get the same condition, problem == null, so they stay in
            // step.
            Button(onClick = onApply, Modifier.shortcut(onApply, enabled = problem == null), enabled = problem == null) {
                Text("Apply")
            }
        }
    }
}

/*
 * Draws the day book table's header as one full-width row of fixed labels, adding the Units and
 * Entered columns only when their flags are true, and puts a divider beneath it.
 */
// Header row of the day book table; the optional columns follow the same flags as the rows.
@Composable
private fun Header(units: Boolean, entered: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Leaves an empty 24 dp slot before the first label.
        Spacer(Modifier.width(24.dp))
        Cell("Date", 1.1f, header = true)
        Cell("Kind", 1.2f, header = true)
        Cell("Code", 1.0f, header = true)
        Cell("Party", 2.0f, header = true)
        Cell("Created By", 1.3f, header = true)
        Cell("Status", 1.0f, header = true)
        Cell("Amount", 1.3f, header = true, end = true)
        // With both flags false the row holds seven labels; with both true it holds nine, with
        // Units between Amount and Posted and Entered last.
        if (units) Cell("Units", 0.8f, header = true, end = true)
        Cell("Posted", 1.1f, header = true)
        if (entered) Cell("Entered", 1.1f, header = true)
    }
    // Because it comes after the Row, the divider sits beneath the labels rather than among them.
    HorizontalDivider()
}

/*
 * Renders one day-book entry in two forms: RowLine draws a table line of cells with a divider
 * under it, and RowCard draws a stacked card. Both dim void entries to 45% opacity. Both become
 * clickable only when an open callback is given, and both take their amount and status text from
 * the same helpers. The units flag adds a units figure to either form, while the entered flag only
 * controls the line, because the card always shows the entered date.
 */
@Composable
private fun RowLine(row: DayBookRow, units: Boolean, entered: Boolean, open: (() -> Unit)?) {
    // Clickable comes before padding, so the 6dp vertical padding is inside the touch target; the
    // click label reads "Open <kind> <code>".
    val rowModifier = Modifier
        .fillMaxWidth()
        .then(
            if (open != null) Modifier.clickable(
                onClickLabel = "Open ${row.kind} ${row.code}", onClick = open,
            ) else Modifier,
        )
        .padding(vertical = 6.dp)
        .alpha(if (row.void) 0.45f else 1f)
    Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
        // A fixed 24dp box holds whatever Mark draws, so the cells after it start at the same
        // place on every line.
        Box(modifier = Modifier.width(24.dp), contentAlignment = Alignment.TopStart) { Mark(row) }
        // A missing date, party, creator or units value leaves the cell blank, while a missing
        // posted or entered date shows a dash.
        Cell(row.date?.let { Formats.listText(it) } ?: "", 1.1f)
        Cell(row.kind, 1.2f)
        Cell(row.code, 1.0f)
        Cell(row.party ?: "", 2.0f)
        Cell(row.createdBy ?: "", 1.3f)
        Cell(statusText(row), 1.0f)
        Cell(amountText(row), 1.3f, end = true)
        // Units are whole counts, here and on the card.
        if (units) Cell(row.units?.let { formatMoney(it, 0) } ?: "", 0.8f, end = true)
        Cell(row.posted?.let { Formats.listText(it) } ?: "—", 1.1f)
        // Units and entered add optional cells, so every line of one table needs the same two
        // flags or its cells will not line up.
        if (entered) Cell(row.entered?.let { Formats.listText(it) } ?: "—", 1.1f)
    }
    // The divider sits outside the Row, so it is neither dimmed for void entries nor part of the
    // click area.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
}

@Composable
private fun RowCard(row: DayBookRow, units: Boolean, open: (() -> Unit)?) {
    // Padding is applied before alpha and clickable, so the 4dp gap around the card is not
    // clickable, unlike the line's padding.
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .alpha(if (row.void) 0.45f else 1f)
            .then(if (open != null) Modifier.clickable(
                onClickLabel = "Open ${row.kind} ${row.code}", onClick = open,
            ) else Modifier),
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Mark(row)
                // Weight 1 gives this inner row the space left after the mark, so SpaceBetween
                // pushes the amount to the right edge.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("${row.kind} · ${row.code}", style = MaterialTheme.typography.labelLarge)
                    Text(amountText(row), style = MaterialTheme.typography.bodyMedium)
                }
            }
            Text(row.party ?: "—", style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                Text(row.date?.let { Formats.listText(it) } ?: "—", style = MaterialTheme.typography.bodySmall)
                Text(statusText(row), style = MaterialTheme.typography.bodySmall)
            }
            // The posted and entered dates, plus units when the flag is on, share one line joined
            // by middle dots, each shown as a dash when missing.
            Text(
                "posted ${row.posted?.let { Formats.listText(it) } ?: "—"} · entered ${row.entered?.let { Formats.listText(it) } ?: "—"}" +
                    (if (units) " · units ${row.units?.let { formatMoney(it, 0) } ?: "—"}" else ""),
                style = MaterialTheme.typography.bodySmall,
            )
            // When createdBy is null the creator line is left out entirely rather than shown with
            // a dash.
            row.createdBy?.let {
                Text("created by $it", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/*
 * Draws the body of a day-book row card: a header line with a mark slot, the row's kind and code,
 * and its amount, followed by a summary line of optional details joined by " · ". Marked rows show
 * the calendar-clock icon in the mark slot, and unmarked rows get an empty gap of the same size.
 */
@Composable
fun RowCardContent(row: DayBookRow, units: Boolean) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Mark(row)
            // The weight lets the title take all leftover width, which pushes the amount text to
            // the right edge of the row.
            Text(
                "${row.kind} ${row.code}",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f).padding(start = 4.dp),
            )
            Text(
                amountText(row),
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // Missing parts are dropped, and an empty status is turned into null so no stray separator
        // appears; for example, party "A", no date, status "" and units off give just "A".
        val sub = listOfNotNull(
            row.party,
            row.date?.let { Formats.listText(it) },
            statusText(row).ifEmpty { null },
            if (units) row.units?.let { "${formatMoney(it, 0)} units" } else null,
        ).joinToString(" · ")
        Text(
            sub,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Marked rows show a calendar-clock icon with a tooltip; other rows keep an equal-size gap. */
@Composable
private fun Mark(row: DayBookRow) {
    // The 18.dp spacer matches the icon's size, so titles line up whether or not a row is marked.
    if (!row.marked) {
        Spacer(Modifier.size(18.dp))
        return
    }
    // One label serves as both the tooltip text and the icon's accessibility description.
    val label = markText(row)
    Tooltip(text = label) {
        Icon(
            imageVector = CalendarClock,
            contentDescription = label,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.tertiary,
        )
    }
}

/*
 * Provides helpers for a day book table: text formatters for a row's status and amount and for
 * summary figures, a single-line table cell, and a CSV export of one tab. The formatters turn
 * nulls into an empty string or a dash, so cells never show "null". The export builds its header
 * and each row from the same column switches, so the values stay in line with their headings.
 */
/**
 * Any word already ending in "s" is kept as it is, so "item" becomes "items" and "orders" stays
 * "orders".
 */
private fun plural(kind: String) = if (kind.endsWith("s")) kind else "${kind}s"

/** One weighted, single-line table cell; header cells use the label style and a muted colour. */
@Composable
private fun RowScope.Cell(text: String, weight: Float, header: Boolean = false, end: Boolean = false) {
    val color = if (header) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface
    Text(
        text, Modifier.weight(weight).padding(horizontal = 4.dp), color = color,
        textAlign = if (end) TextAlign.End else TextAlign.Start,
        overflow = TextOverflow.Ellipsis, maxLines = 1, softWrap = false,
        style = if (header) MaterialTheme.typography.labelMedium else MaterialTheme.typography.bodyMedium,
    )
}

/**
 * A null status gives an empty string; otherwise "IN_PROGRESS" becomes "In progress".
 */
private fun statusText(r: DayBookRow): String = r.status?.lowercase()?.replace('_', ' ')
    ?.replaceFirstChar { it.uppercase() } ?: ""

/**
 * The money suffix is added only when there is an amount, so a row with money but no amount shows
 * nothing.
 */
private fun amountText(r: DayBookRow): String =
    r.amount?.let { "${formatMoney(it, 2)}${r.money?.let { m -> " $m" } ?: ""}" } ?: ""

private fun figureText(f: DayBookFigure): String = when {
    // When only one part is present it is shown alone, so a count of 3 with no amount gives "3".
    f.count == null && f.amount == null -> "—"
    else -> listOfNotNull(
        f.count?.toString(),
        f.amount?.let { if (f.units) "${formatMoney(it, 0)} units" else formatMoney(it, 2) },
    ).joinToString(" · ")
}

private fun exportTab(spec: DayBookSpec, tab: String, range: Period, page: DayBookPage, units: Boolean, entered: Boolean) {
    // The Units and Entered columns are only written when those columns are on.
    val columns = listOfNotNull("Date", "Kind", "Code", "Party", "Created By", "Status", "Group", "Amount", "Money",
        if (units) "Units" else null, "Posted", if (entered) "Entered" else null)
    // A group with no matching label entry is written under its raw group value.
    val rows = page.rows.map { r ->
        listOfNotNull(
            r.date ?: "", r.kind, r.code, r.party ?: "", r.createdBy ?: "", r.status ?: "",
            page.groups.find { it.group == r.group }?.label ?: r.group, r.amount ?: "", r.money ?: "",
            if (units) r.units ?: "" else null, r.posted ?: "", if (entered) r.entered ?: "" else null,
        )
    }
    // The file is named from the spec label, the tab and the start of the range.
    saveFile(exportFilename("${spec.label} $tab ${range.from}", "csv"), "text/csv", csvBytes(columns, rows))
}

/*
 * Draws the heading row for one day-book group: an optional chevron showing fold state, the group
 * label in capitals with its count, and an optional note line below it. The heading keeps no fold
 * state of its own. The caller passes in the current state and a toggle callback, and must flip
 * that state itself for the chevron to change. Both chevron vectors are built once when the file
 * loads and are shared by every heading.
 */
/**
 * A group header. When [folded] is non-null the heading is clickable to fold/unfold
 * its group; cancelled groups are shown muted.
 */
@Composable
private fun GroupHeading(
    group: DayBookGroup,
    folded: Boolean?,
    onToggle: () -> Unit,
) {
    // Clickable only for the collapsible headings (folded != null).
    val clickMod = if (folded != null) {
        // The click label names the action a click will perform: a folded group offers "Show
        // <label>" and an open one offers "Hide <label>".
        Modifier.clickable(
            onClickLabel = if (folded) "Show ${group.label}" else "Hide ${group.label}",
            onClick = onToggle,
        )
    } else Modifier
    // clickMod is chained after the padding, so the clickable area covers only the content inside
    // the 16dp top and 4dp bottom padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp, bottom = 4.dp)
            .then(clickMod),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (folded != null) {
            // A right chevron means folded and a down chevron means open. The icon needs no
            // description because the click label already tells accessibility services what
            // happens.
            Icon(
                imageVector = if (folded) ChevronRight else ChevronDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(4.dp))
        }
        Column {
            // Locale.ROOT keeps the capitals the same on every device locale, so a label "Lunch"
            // with count 3 shows as "LUNCH (3)".
            Text(
                text = "${group.label.uppercase(Locale.ROOT)} (${group.count})",
                style = MaterialTheme.typography.labelLarge,
                color = if (group.cancelled) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.primary
                },
            )
            // An empty note adds no second line, so the heading stays one line tall.
            if (group.note.isNotEmpty()) {
                Text(
                    text = group.note,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
