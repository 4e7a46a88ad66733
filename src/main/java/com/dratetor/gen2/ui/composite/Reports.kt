/*
 * Builds report download URLs, picks a download filename from a Content-Disposition value, derives
 * a month-to-date range and checks from/to day ranges. ReportRangeDialog keeps the two day fields
 * as text state and trims them into a ReportRange on every recomposition. It checks that range
 * with rangeProblem, and the Run button and its shortcut call onRun only when no problem is found.
 */
package com.dratetor.gen2.ui.composite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.common.DateField
import com.dratetor.gen2.ui.common.DateKind
import com.dratetor.gen2.ui.format.wallClock
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.percentEncoded
import com.dratetor.gen2.ui.platform.CoversPage
import com.dratetor.gen2.ui.serverUrl

/**
 * A report URL. When a range is given, its from/to days are added as query parameters.
 */
fun reportUrl(code: String, rowId: String, format: String, range: ReportRange? = null): String {
    // With no range this is an empty string. Otherwise both days are percent-encoded and appended
    // with "&", because the query already begins with format.
    val params = range?.let { "&from=${percentEncoded(it.from)}&to=${percentEncoded(it.to)}" }.orEmpty()
    // Format goes into the query unencoded, so callers must pass a URL-safe value.
    return serverUrl("reports/${percentEncoded(code)}/${percentEncoded(rowId)}") + "?format=$format$params"
}

/** The filename the server chose, or — when the link carries no usable one — a predictable fallback. */
fun filenameOf(disposition: String?, code: String, format: String): String {
    // Only the quoted filename="..." form matches, and the first match wins. An unquoted value or
    // a filename* value yields null here and leads to the fallback.
    val named = disposition?.let { Regex("filename=\"([^\"]+)\"").find(it)?.groupValues?.get(1)?.trim() }
    return when {
        // A name that is blank after trimming, or that holds a slash or backslash, is rejected.
        // For example, code "MonthlySales" with format "pdf" then gives "monthlysales.pdf".
        !named.isNullOrEmpty() && "/" !in named && "\\" !in named -> named
        else -> "${code.lowercase()}.$format"
    }
}

/** The current month up to today, in the given time zone. */
fun monthSoFar(timeZone: String?, at: Long): ReportRange {
    // Relies on wallClock giving a zero-padded yyyy-mm-dd date string.
    val date = wallClock(at, timeZone.orEmpty()).date
    // take(8) keeps "yyyy-mm-" and "01" is added, giving the month's first day. On the first of a
    // month, from and to are the same day.
    return ReportRange(from = date.take(8) + "01", to = date)
}

/** Why a range can't be run — a malformed day, or a To before its From — or null when it can. */
fun rangeProblem(range: ReportRange): String? = when {
    // DAY checks only the shape, so a month such as 13 still passes.
    !DAY.matches(range.from) -> "From: a date, yyyy-mm-dd."
    !DAY.matches(range.to) -> "To: a date, yyyy-mm-dd."
    // Plain string comparison gives date order because both days are fixed-width and zero-padded.
    // This exact text is also compared in the To field, so both places must change together.
    range.to < range.from -> "Before From"
    else -> null
}

// ───────────────────────────────────────────────────────────────────── dialog

/**
 * Asks for a from and a to day, and runs the report on that range once it is valid.
 */
@Composable
fun ReportRangeDialog(
    title: String,
    initial: ReportRange,
    onRun: (ReportRange) -> Unit,
    onCancel: () -> Unit,
) {
    // The state is seeded once, so a later change to initial does not reset the fields.
    var from by remember { mutableStateOf(initial.from) }
    var to by remember { mutableStateOf(initial.to) }
    // Trimming keeps surrounding spaces from failing DAY or reaching onRun.
    val range = ReportRange(from.trim(), to.trim())
    val problem = rangeProblem(range)
    val ok = problem == null
    // Keyed on everything the lambda captures, so it never runs a stale range. The null check also
    // covers shortcut paths.
    val run = remember(problem, onRun, range) { { if (problem == null) onRun(range) } }
    AppDialog(onDismiss = onCancel) {
        CoversPage()
        ShortcutLayer {
            Surface(
                modifier = Modifier.widthIn(min = 280.dp, max = 444.dp),
                shape = AlertDialogDefaults.shape,
                color = AlertDialogDefaults.containerColor,
                tonalElevation = AlertDialogDefaults.TonalElevation,
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(title, style = MaterialTheme.typography.headlineSmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                        DateField(
                            label = "From",
                            value = from,
                            onValue = { from = it },
                            kind = DateKind.DATE,
                            modifier = Modifier.weight(1f),
                            required = true,
                        )
                        // Only the ordering problem is shown under To. A malformed day only
                        // disables Run.
                        DateField(
                            label = "To",
                            value = to,
                            onValue = { to = it },
                            kind = DateKind.DATE,
                            modifier = Modifier.weight(1f),
                            error = if (problem == "Before From") problem else null,
                            required = true,
                        )
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TextButton(onCancel,
                            Modifier.shortcut(onCancel, action = ShortcutAction.CANCEL)) { Text("Cancel") }
                        // Enabled only while the range is valid.
                        Button(run, Modifier.shortcut(run, enabled = ok), enabled = ok) { Text("Run") }
                    }
                }
            }
        }
    }
}

/**
 * The anchors require the whole string to be four, two and two digits joined by hyphens.
 */
private val DAY = Regex("""^\d{4}-\d{2}-\d{2}$""")
