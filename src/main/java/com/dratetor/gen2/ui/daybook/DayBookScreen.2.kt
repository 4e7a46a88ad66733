/*
 * Shows one day book as a filtered, paged list with a totals strip, grouped rows and a Print
 * action. Filters, page, offset, error and loading flags live in a view model keyed by the day
 * book name, and the local vars below read and write it directly. Any change to tab, period, date
 * basis, person or offset reruns one effect that reads a 50-row page. Every filter change also
 * calls restart, so the list always begins again at the first row. Printing runs separately
 * through the report runner with the same filters.
 */
package com.dratetor.gen2.ui.daybook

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
import com.dratetor.gen2.ui.crud.smallWidth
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

@Composable
fun DayBookScreen(
  spec: DayBookSpec,
  canOpen: (screen: String) -> Boolean,
  onOpen: (screen: String, code: String) -> Unit,
) {
  val repository: DayBookRepository = koinInject()
  val reports: ReportRunner = koinInject()
  val scope = rememberCoroutineScope()
  var printing by remember { mutableStateOf(false) }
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
      page = repository.page(spec, tab, period, datedBy, createdBy.ifEmpty { null }, 50, offset)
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
  val phone = windowWidth() < smallWidth
  // Tabs are matched by label. With no match, units is false.
  val currentTab = spec.tabs.firstOrNull { it.label == tab }
  val units = currentTab?.units == true
  // The dialog flag is keyed by the day book name, so it closes when another day book is shown.
  var asking by remember(spec.name) { mutableStateOf(false) }
  if (asking) {
    CustomRangeDialog(
      period,
      spec.maxRange,
      { from, to ->
        period = Period.Custom(from, to)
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
      // "Everyone" is selected exactly when no person code is set.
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
          selected = createdBy == person.code,
          onClick = {
            createdBy = person.code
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
      Column(Modifier.fillMaxWidth().alpha(if (model.stale) 0.4f else 1f)) {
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
              remember(onOpen, row) { { onOpen(row.screen, row.code) } }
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
        if (shown.total > 50) {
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
              onClick = { offset = (offset - 50).coerceAtLeast(0) },
              enabled = offset > 0,
            ) {
              Text("Previous")
            }
            TextButton(
              onClick = { offset += 50 },
              enabled = offset + 50 < shown.total && offset + 100 <= 1000,
            ) {
              Text("Next")
            }
          }
          // The note explains the cap only when it is what stops paging, for example offset 950
          // with 1200 rows in total.
          if (offset + 100 > 1000 && offset + 50 < shown.total) {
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
