package com.dratetor.gen2.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.dratetor.gen2.ui.theme.LocalAppTheme
import kotlinx.coroutines.delay

/**
 * Form fields used by the account screens.
 */

/** More chosen countries than this collapse into a single count chip. */
private const val MAX_CHIPS = 3

/** One labelled field; password kinds use [PasswordField], the rest an outlined text field. */
@Composable
fun AccountField(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    kind: FieldKind = FieldKind.TEXT,
    required: Boolean = false,
    error: String? = null,
    helper: String? = null,
    enabled: Boolean = true,
    focus: FocusRequester? = null,
    onDone: (() -> Unit)? = null,
) {
    // For example, a required "Email" shows as "Email *".
    val shownLabel = if (required) "$label *" else label
    val secret = kind == FieldKind.PASSWORD || kind == FieldKind.NEW_PASSWORD
    // Done only when there is an onDone handler; otherwise Next moves on to the following field.
    val keyboard = KeyboardOptions(keyboardType = kind.keyboard,
        imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next)
    var base = Modifier.fillMaxWidth()
    if (focus != null) base = base.focusRequester(focus)
    val fieldModifier = base.semantics {
        // Uses the bare label, without the required asterisk.
        contentDescription = label
        kind.content?.let { contentType = it }
    }
    val message = error ?: helper
    val isError = error != null
    // The error replaces the helper text while there is one.
    if (secret) {
        PasswordField(
            value = value,
            onValueChange = onValue,
            modifier = fieldModifier,
            label = { Text(shownLabel) },
            enabled = enabled,
            isError = isError,
            supportingText = message?.let { m -> { Text(m) } },
            keyboardOptions = keyboard,
            onKeyboard = { moveOn -> if (onDone != null) onDone() else moveOn() },
        )
    } else {
        OutlinedTextField(
            value = value,
            onValueChange = { typed -> onValue(if (kind == FieldKind.CODE) AccountChecks.codeInput(typed) else typed) },
            modifier = fieldModifier,
            enabled = enabled,
            label = { Text(shownLabel) },
            supportingText = message?.let { m -> { Text(m) } },
            isError = isError,
            keyboardOptions = keyboard,
            keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
            singleLine = true,
        )
    }
}

/**
 * Requests focus on [focus] shortly after entering composition, and again
 * whenever [key] changes.
 */
@Composable
fun AutoFocus(focus: FocusRequester, key: Any? = Unit) {
    // A new key cancels a pending wait and starts it again, so only the latest key requests focus.
    LaunchedEffect(key) {
        delay(50)
        // requestFocus throws when the requester is not attached to a node.
        runCatching { focus.requestFocus() }
    }
}

/** Helper or error text under a field; the error wins and is shown in the error colour. */
@Composable
fun HelperLine(error: String?, helper: String?) {
    val t = LocalAppTheme.current.tokens
    // Draws nothing when both error and helper are null.
    val text = error ?: helper ?: return
    Text(text, Modifier.padding(start = 16.dp),
        color = if (error != null) t.error else t.textSecondary, fontSize = 12.sp)
}

/**
 * Multi-select of the countries a business operates in: a search field that
 * opens a list with a "Select all" row, and the chosen countries shown as
 * removable chips under it.
 */
@Composable
fun CountryPicker(countries: List<SignUpCountry>, value: List<SignUpCountry>,
    onChange: (List<SignUpCountry>) -> Unit, loading: Boolean, error: String?, helper: String) {
    var query by remember { mutableStateOf("") }
    var open by remember { mutableStateOf(false) }
    val chosen = value.map { it.code }.toSet()
    // Compares counts only, so "all chosen" holds only while value has no duplicate codes and
    // nothing outside countries. It is false for an empty list, so an empty catalogue never reads
    // as fully chosen.
    val allChosen = countries.isNotEmpty() && value.size == countries.size
    val needle = query.trim().lowercase()
    // The query is trimmed and lowercased and matched against name and code joined by a space, so
    // it can hit either part. A blank query lists every country.
    val matches = countries.filter { needle.isEmpty() || "${it.name} ${it.code}".lowercase().contains(needle) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        ChoiceAnchor(
            open = open,
            onDismiss = { open = false },
            popup = {
                // Without a search, offer the one-tap option first: every country.
                if (needle.isEmpty()) {
                    // Tapping clears everything when all are chosen; otherwise it replaces a
                    // partial choice with the whole list in catalogue order. A partial choice
                    // shows the indeterminate box.
                    ChoiceRow("Select all", true,
                        if (allChosen) ToggleableState.On
                        else if (value.isEmpty()) ToggleableState.Off
                        else ToggleableState.Indeterminate,
                        false) { onChange(if (allChosen) emptyList() else countries) }
                }
                if (matches.isEmpty()) {
                    // "Loading…" shows only while loading and nothing matches.
                    Text(if (loading) "Loading…" else "No options",
                        modifier = Modifier.padding(16.dp))
                }
                matches
            },
            row = { country ->
                val selected = country.code in chosen
                ChoiceRow(country.name, false,
                    if (selected) ToggleableState.On else ToggleableState.Off, false) {
                    // Removal goes by code; additions go at the end, so value keeps the order in
                    // which countries were picked.
                    onChange(if (selected) value.filter { it.code != country.code }
                        else value + country)
                }
            },
            field = { modifier ->
                // Typing filters the list; focusing or typing opens it.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it; open = true },
                    modifier = modifier.fillMaxWidth()
                        .onFocusChanged { if (it.isFocused) open = true }
                        .semantics {
                            contentDescription = "Countries you operate in"
                        },
                    label = { Text("Countries you operate in") },
                    placeholder = if (value.isEmpty()) ({ Text("Search countries") }) else null,
                    isError = error != null,
                    singleLine = true,
                )
            },
        )
        if (value.isNotEmpty()) {
            // Past MAX_CHIPS the chips collapse to one count chip that clears the choice.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (value.size > MAX_CHIPS) {
                    // A choice of four or more collapses into one chip, and tapping it clears the
                    // whole choice. For example, all 5 of 5 chosen reads "All 5 countries".
                    Chip((if (allChosen) "All " else "") + "${value.size} countries") { onChange(emptyList()) }
                } else {
                    value.forEach { country ->
                        Chip(country.name) { onChange(value.filter { it.code != country.code }) }
                    }
                }
            }
        }
        HelperLine(error, helper)
    }
}

/**
 * Single-choice time zone field: focusing it opens a searchable list of
 * [zones]; while not searching it shows the chosen zone's label.
 */
@Composable
fun TimeZonePicker(value: String, onChange: (String) -> Unit, zones: List<String>, helper: String) {
    // null while the list is closed; the search text while it is open.
    var query by remember { mutableStateOf<String?>(null) }
    val needle = query?.trim()?.lowercase().orEmpty()
    // Keyed on zones and the needle, so the filter reruns only when one of them changes.
    val matches = remember(zones, needle) {
        // The search runs on the label, so a query typed with spaces matches ids written with
        // underscores.
        zones.filter { needle.isEmpty() || zoneLabel(it).lowercase().contains(needle) }
    }
    val open = query != null
    ChoiceAnchor(
        open = open,
        onDismiss = { query = null },
        popup = {
            if (matches.isEmpty()) {
                Text("No options", modifier = Modifier.padding(16.dp))
            }
            matches
        },
        row = { zone ->
            ChoiceRow(zoneLabel(zone), false, null, zone == value) {
                // Picking a zone also ends the search, which closes the list.
                onChange(zone)
                query = null
            }
        },
        field = { modifier ->
            // Gaining focus starts an empty search; losing it closes the list.
            val shown = query ?: zoneLabel(value)
            OutlinedTextField(
                value = shown,
                onValueChange = { query = it },
                modifier = modifier.fillMaxWidth()
                    .onFocusChanged {
                        // Gaining focus only starts a search when none is running, so typed text
                        // survives a repeated focus event. Losing focus drops the search, which
                        // closes the list and shows the chosen zone's label again.
                        if (it.isFocused && query == null) query = ""
                        else if (!it.isFocused) query = null
                    }
                    .semantics { contentDescription = "Time zone" },
                label = { Text("Time zone") },
                singleLine = true,
            )
        },
    )
    HelperLine(null, helper)
}

/** A zone id with its underscores shown as spaces. */
fun zoneLabel(zone: String): String = zone.replace('_', ' ')

/** [zones] with [current] added and the list sorted, when [current] is set but missing. */
fun zonesWith(zones: List<String>, current: String): List<String> =
    if (current.isNotEmpty() && !zones.contains(current)) (zones + current).sorted() else zones

/**
 * A field with a non-focusable dropdown popup hanging directly under it, as
 * wide as the field and listing the items [popup] returns, each drawn by [row].
 */
@Composable
private fun <T> ChoiceAnchor(
    open: Boolean,
    onDismiss: () -> Unit,
    popup: @Composable () -> List<T>,
    row: @Composable (T) -> Unit,
    field: @Composable (Modifier) -> Unit,
) {
    // The field's size places the popup below it and sets the popup's width.
    var anchorWidth by remember { mutableIntStateOf(0) }
    var anchorHeight by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // The size is 0 until the first layout pass, so the first popup frame may have no width and no
    // offset.
    Box(Modifier.onGloballyPositioned {
        anchorWidth = it.size.width
        anchorHeight = it.size.height
    }) {
        field(Modifier)
        if (open) {
            // Keeps the popup's text out of any surrounding text selection.
            DisableSelection {
                Popup(
                    offset = IntOffset(0, anchorHeight),
                    onDismissRequest = onDismiss,
                    properties = PopupProperties(focusable = false),
                ) {
                    val t = LocalAppTheme.current.tokens
                    Surface(
                        modifier = Modifier.width(with(density) { anchorWidth.toDp() }),
                        shape = RoundedCornerShape(8.dp),
                        color = t.bgPaper,
                        contentColor = t.textPrimary,
                        tonalElevation = 0.dp,
                        shadowElevation = 8.dp,
                        border = BorderStroke(1.dp, t.divider),
                    ) {
                        Column {
                            // Called inside the column so the header rows it draws ("Select all",
                            // the empty or loading message) sit above the list; its return value
                            // becomes the scrolling rows.
                            val options = popup()
                            // Capped height; longer lists scroll.
                            LazyColumn(modifier = Modifier
                                .heightIn(max = 300.dp)) {
                                items(options) { row(it) }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ChoiceRow(text: String, bold: Boolean = false, state: ToggleableState? = null,
    selected: Boolean = false, onClick: () -> Unit) {
    val t = LocalAppTheme.current.tokens
    Row(modifier = Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick)
        .padding(horizontal = 12.dp, vertical = if (state != null) 2.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The checkbox and the row share one onClick, so tapping either one toggles once.
        if (state != null) TriStateCheckbox(state = state, onClick = onClick)
        Text(text,
            color = if (selected) t.primaryLight else t.textPrimary,
            fontWeight = if (bold || selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

@Composable
private fun Chip(text: String, onDelete: () -> Unit) {
    InputChip(
        selected = false, onClick = onDelete,
        label = { Text(text) },
        modifier = Modifier.semantics { contentDescription = "$text: remove" },
        trailingIcon = { Icon(Icons.Filled.Close, contentDescription = null) },
    )
}

/**
 * The terms checkbox with links to the terms, the privacy statement and all
 * legal documents; [onLegal] gets "terms", "privacy", or null for the full list.
 */
@Composable
fun TermsAgreement(checked: Boolean, onChange: (Boolean) -> Unit, error: String?,
    founder: Boolean, onLegal: (String?) -> Unit) {
    val t = LocalAppTheme.current.tokens
    val link = TextLinkStyles(SpanStyle(color = t.primaryLight, fontWeight = FontWeight.SemiBold))
    val label = buildAnnotatedString {
        append("I agree to the ")
        pushLink(LinkAnnotation.Clickable("terms", link) { onLegal("terms") })
        append("Terms and Conditions")
        pop()
        // A founder also agrees on behalf of the business.
        append(", including the limits on liability")
        // Founders also agree on behalf of the business they are signing up.
        append(if (founder) ", for myself and for the business I am signing up," else ",")
        append(" and I have read the ")
        pushLink(LinkAnnotation.Clickable("privacy", link) { onLegal("privacy") })
        append("Privacy Statement")
        pop()
        append(". See all ")
        pushLink(LinkAnnotation.Clickable("legal", link) { onLegal(null) })
        append("legal documents")
        pop()
        append(".")
    }
    Column {
        Row(verticalAlignment = Alignment.Top) {
            Checkbox(checked = checked, onCheckedChange = onChange,
                modifier = Modifier.semantics { contentDescription = "I agree to the Terms and Conditions" })
            Text(label, modifier = Modifier.padding(top = 12.dp).weight(1f),
                fontSize = 15.sp, lineHeight = 22.sp)
        }
        // Only an error is shown here; this field has no helper text.
        if (error != null) Text(error, modifier = Modifier.padding(start = 16.dp),
            color = t.error, fontSize = 12.sp)
    }
}
