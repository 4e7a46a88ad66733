/*
 * Compose controls for the day book screen: a row of date-basis and creator filters, and a
 * navigator that steps through periods. The filter and tab handlers store the chosen value in the
 * view model through setter helpers and only then call restart, so restart always runs after the
 * new setting is in place. Opening a row passes that row's screen and pid to the caller. The
 * navigator keeps no state of its own and reports back only through its callbacks.
 */
package com.dratetor.gen2.ui.daybook

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.dratetor.gen2.ui.crud.SelectField
import com.dratetor.gen2.ui.crud.SelectOption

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
            onValueChange = { onCreatedBySelected(restart, createdBy, it) },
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

private fun onCreatedBySelected(restart: () -> Unit, createdBy: DayBookViewModel, it: String) {
    // The creator value is the chosen option's value, meaning either a pid or the Everyone entry.
    setCreatedBy(createdBy, it)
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
