/*
 * Shows a modal for typing a custom from/to day range, capped by a DayBookSpan. Both boxes keep
 * raw text in remembered state, and every recomposition re-parses that text with typedDay and
 * derives a single problem message. apply calls onApply only while that message is null. The
 * content composable receives the two text states, the parsed dates, the problem and apply.
 */
package com.dratetor.gen2.ui.daybook

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.dratetor.gen2.ui.common.AppDialog
import com.dratetor.gen2.ui.common.DateKind
import com.dratetor.gen2.ui.common.DateField
import com.dratetor.gen2.ui.common.typedDay
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.platform.CoversPage
import kotlinx.datetime.LocalDate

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
        singleLine = true,
    )
}
