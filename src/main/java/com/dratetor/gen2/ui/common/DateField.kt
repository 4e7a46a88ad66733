package com.dratetor.gen2.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldLabelPosition
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerLayoutType
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.dratetor.gen2.ui.format.nowMillis
import com.dratetor.gen2.ui.format.wallClock
import com.dratetor.gen2.ui.keys.ShortcutAction
import com.dratetor.gen2.ui.keys.ShortcutLayer
import com.dratetor.gen2.ui.keys.ShortcutRole
import com.dratetor.gen2.ui.keys.shortcut
import com.dratetor.gen2.ui.menu.lucide
import com.dratetor.gen2.ui.messages.ShownError
import com.dratetor.gen2.ui.messages.fieldError
import com.dratetor.gen2.ui.platform.CoversPage

import kotlinx.datetime.LocalDate

/**
 * The generic date and time field: one read-only text box showing the stored
 * value, with a trailing icon when there is room for it, opening a dialog picker
 * that carries a real text field per step.
 *
 * [value] and [onValue] cross the boundary as the *stored string* — a date
 * `yyyy-mm-dd`, a time `hh:mm`, or a timestamp `yyyy-mm-ddThh:mm` ([DateKind]).
 * The parse helpers [typedDay], [typedTime], [storedDay] and [storedTime] read
 * those shapes, [dateFieldText] renders them for the box and [dateFieldValue]
 * builds them back from the picked pieces.
 *
 * The picker is a `Dialog` holding the Material 3 `DatePicker` and/or
 * `TimePicker`; on each step a typing field moves the dial or calendar, and the
 * dial or calendar writes back into the typing field.
 */

/** The accessible names of the typing fields on the calendar and clock steps. */
const val TYPED_DATE = "Date as yyyy-mm-dd"
const val TYPED_TIME = "Time as hh:mm"

/**
 * One day is 24 × 60 × 60 × 1000 milliseconds.
 */
private const val DAY_MILLIS = 86_400_000L

/** The stored shapes: a date anchored at the START of the value, and a clock at
 * its end, after a `T`, a space or nothing, with optional seconds and fraction. */
private val STORED_DAY = Regex("""^(\d{4})-(\d{2})-(\d{2})""")

/**
 * The clock is anchored at the end, after the start of the string, a T or a space. The hour may be
 * one digit, and seconds and fraction are matched but dropped. For example, "T7:05:30.25" at the
 * end yields 7 to 5.
 */
private val STORED_TIME = Regex("""(?:^|[T ])(\d{1,2}):(\d{2})(?::\d{2}(?:\.\d+)?)?$""")

/** The typed field's own grammar: exactly ISO-spelled date and time. */
private val TYPED_DAY = Regex("""^\d{4}-\d{2}-\d{2}$""")

private val TYPED_CLOCK = Regex("""^(\d{1,2}):(\d{2})$""")

/** A typed date in field order — `yyyy-mm-dd` — or null. */
fun typedDay(text: String): LocalDate? {
    val t = text.trim()
    // The regex comes first so only a four-digit year in exactly yyyy-mm-dd reaches the parser.
    // runCatching then turns a well-shaped but impossible day, such as month 13 or day 31 of a
    // 30-day month, into null.
    if (!TYPED_DAY.matches(t)) return null
    return runCatching { LocalDate.parse(t) }.getOrNull()
}

/** A typed clock as a `hh:mm` pair in 24-hour range — `00:00` to `23:59` — or
 * null. */
fun typedTime(text: String): Pair<Int, Int>? {
    val m = TYPED_CLOCK.matchEntire(text.trim()) ?: return null
    return clock(m.groupValues[1], m.groupValues[2])
}

/** The day a stored string starts with (see [STORED_DAY]), or null. */
fun storedDay(value: String): LocalDate? =
    STORED_DAY.find(value.trim())?.let { typedDay(it.value) }

/** The clock a stored string ends with (see [STORED_TIME]), or null. */
fun storedTime(value: String): Pair<Int, Int>? =
    STORED_TIME.find(value.trim())?.let { clock(it.groupValues[1], it.groupValues[2]) }

private fun clock(hour: String, minute: String): Pair<Int, Int>? {
    val h = hour.toIntOrNull() ?: return null
    val m = minute.toIntOrNull() ?: return null
    // Out-of-range pieces give null rather than wrapping: "24:00" and "12:60" are both rejected.
    if (h !in 0..23 || m !in 0..59) return null
    return h to m
}

/** The stored string as the box shows it: the ISO date, a timestamp as
 * `yyyy-mm-dd hh:mm` (or its date alone when no clock is found), a time as
 * `hh:mm`. A string without the shape its kind needs shows verbatim. */
fun dateFieldText(value: String, kind: DateKind): String {
    val t = value.trim()
    // A blank value renders as "" for every kind instead of falling through to the verbatim
    // branch.
    if (t.isEmpty()) return ""
    val day = storedDay(t)
    val time = storedTime(t)
    return when (kind) {
        DateKind.DATE -> day?.toString() ?: t
        DateKind.TIME -> time?.let(::hhmm) ?: t
        DateKind.DATETIME -> when {
            day != null && time != null -> "$day ${hhmm(time)}"
            day != null -> day.toString()
            else -> t
        }
    }
}

/** The boundary's recipe back to the stored string — `""` when the piece the
 * kind needs is missing; a timestamp without a clock takes midnight. */
fun dateFieldValue(kind: DateKind, day: LocalDate?, time: Pair<Int, Int>?): String = when (kind) {
    DateKind.DATE -> day?.toString() ?: ""
    DateKind.TIME -> time?.let(::hhmm) ?: ""
    DateKind.DATETIME -> when {
        // A timestamp with no day stores "", even when a clock was picked.
        day == null -> ""
        else -> "${day}T${hhmm(time ?: (0 to 0))}"
    }
}

fun hhmm(time: Pair<Int, Int>): String = "${pad(time.first)}:${pad(time.second)}"

/**
 * One-digit values gain a leading zero, 7 becoming "07". Longer values are kept whole.
 */
private fun pad(value: Int): String = value.toString().padStart(2, '0')

/** The fixed width of both picker steps. */
private val PICKER_WIDTH = 360.dp

/**
 * The box with its [label], one note-or-error line, and a trailing icon shown
 * while the box is at least [DateKind.iconRoom] wide. [kind] chooses the
 * rendering and picker steps, [value] the starting position, [onValue] fires
 * only on a confirmed pick or a Clear.
 *
 * [clearable] adds a **Clear** button to the picker when a value is set
 * (`!required` by default). [required] is passed to the field's shortcut as its
 * required flag. [role] places the box in the shortcut system. [name] is the box's
 * content description and the picker's title. [startTime] is the clock step's
 * starting position when no time is stored; without it the clock opens at the
 * current wall-clock time.
 */
@Composable
fun DateField(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    kind: DateKind,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    error: String? = null,
    note: String? = null,
    role: ShortcutRole = ShortcutRole.FIELD,
    required: Boolean = false,
    clearable: Boolean = !required,
    showLabel: Boolean = true,
    textStyle: TextStyle? = null,
    name: String = label,
    startTime: Pair<Int, Int>? = null,
) {
    var open by remember { mutableStateOf(false) }
    val shown = dateFieldText(value, kind)
    // The trailing icon shows only while the box is wide enough for the value
    val density = LocalDensity.current
    var roomy by remember { mutableStateOf(true) }
    // roomy starts true, so the icon shows until the first measure reports a narrower box.
    Box(modifier.onSizeChanged { roomy = with(density) { it.width.toDp() } >= kind.iconRoom }) {
        // Always read-only: the box's press opens the picker. The box learns its
        // text only from value and reports back through onValue.
        val box = rememberOwnedText(shown) { }.state
        OutlinedTextField(
            box,
            enabled = enabled,
            readOnly = true,
            textStyle = textStyle ?: LocalTextStyle.current,
            labelPosition = if (enabled) hintLabel else TextFieldLabelPosition.Attached(),
            label = if (showLabel) { { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) } } else null,
            // The hint shows only while the field is enabled
            placeholder = if (enabled) { { BoxHint(kind.hint) } } else null,
            trailingIcon = if (roomy) {
                { Icon(if (kind == DateKind.TIME) ClockIcon else CalendarIcon, null, Modifier.size(20.dp)) }
            } else null,
            supportingText = when {
                error != null -> {
                    { ShownError(fieldError(label, error)); Text(error) }
                }
                note != null -> {
                    { Text(note) }
                }
                else -> null
            },
            isError = error != null,
            lineLimits = TextFieldLineLimits.SingleLine,
            // The field itself takes no focus; the overlay below owns the clicks
            // and the shortcut
            modifier = Modifier.fillMaxWidth().focusProperties { canFocus = false }.semantics { contentDescription = name },
        )
        // matchParentSize lays this overlay over the whole text field. Because it comes later in
        // the Box, it sits on top and takes the presses the unfocusable field would not.
        val boxModifier = Modifier.matchParentSize().semantics { contentDescription = name }
        // A disabled field does not open on click
        val opens = if (enabled) boxModifier.clickable { open = true } else boxModifier
        // The shortcut is inactive while the field is disabled, matching the missing click
        // handler.
        Box(opens.shortcut({ open = true }, role = role, required = required, enabled = enabled))
    }
    if (open) {
        DatePickerDialog(kind, name, value, clearable, startTime, {
            // The dialog is closed before the value is reported, so Clear (which sends "") and OK
            // both dismiss it whatever onValue does.
            open = false
            onValue(it)
        }) { open = false }
    }
}

/**
 * The picker — two steps for a timestamp (date, then clock), the calendar alone
 * for a date, the clock alone for a time — each headed by the field [title].
 * The steps open at the stored value's position when there is one.
 */
@Composable
private fun DatePickerDialog(
    kind: DateKind,
    title: String,
    value: String,
    clearable: Boolean,
    startTime: Pair<Int, Int>?,
    onValue: (String) -> Unit,
    cancel: () -> Unit,
) {
    // A saved timestamp opens on its saved day; a bare time starts on the clock.
    var day by remember { mutableStateOf(storedDay(value)) }
    // A bare time has no calendar step, so it starts on the clock. Date and timestamp start on the
    // calendar.
    var onClock by remember { mutableStateOf(kind == DateKind.TIME) }
    // "Clear" stands beside Cancel on a clearable field that holds a value
    val clear = if (clearable && value.isNotBlank()) ({ onValue("") }) else null
    // The platform default width is turned off so the pickers' fixed PICKER_WIDTH decides the
    // dialog's width.
    Dialog(onDismissRequest = cancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        CoversPage()
        ShortcutLayer {
        // A plain Dialog around a Surface styled like the Material date picker's
        // own container
        Surface(modifier = Modifier.padding(8.dp), shape = DatePickerDefaults.shape, color = DatePickerDefaults.colors().containerColor, tonalElevation = DatePickerDefaults.TonalElevation) {
        if (!onClock) {
            CalendarStep(title, day, if (kind == DateKind.DATETIME) "Next" else "OK", clear, cancel) { d ->
                // A timestamp moves on to the clock step; a bare date commits
                if (kind == DateKind.DATETIME) {
                    // The day is kept before switching steps. Back then reopens the calendar on
                    // this picked day, and the clock step's heading and final value use it. For a
                    // timestamp, day is therefore never null on the clock step.
                    day = d
                    onClock = true
                } else {
                    onValue(dateFieldValue(kind, d, null))
                }
            }
        } else {
            val d = day
            val heading = if (d != null) "$title · $d" else title
            // seed from the stored clock — else the declared start — else the
            // current wall-clock minute
            val seed = storedTime(value)
                ?: startTime
                ?: wallClock(nowMillis(), "").let { it.hour to it.minute }
            // The clock step offers Clear only for a bare time
            val clear = if (kind == DateKind.TIME) clear else null
            // DATETIME returns to the calendar; a bare TIME has no step before it
            val back = if (kind == DateKind.DATETIME) ({ onClock = false }) else null
            ClockStep(heading, seed, back, clear, cancel) { c ->
                onValue(dateFieldValue(kind, day, c))
            }
        }
        }
        }
    }
}

/** One calendar step: the title, the month grid with a typing field as its
 * headline, and the buttons. OK hands the typed day to [onDay]. */
@Composable
private fun CalendarStep(
    title: String,
    initial: LocalDate?,
    ok: String,
    clear: (() -> Unit)?,
    cancel: () -> Unit,
    onDay: (LocalDate) -> Unit,
) {
    // A day outside DatePickerDefaults.YearRange opens the calendar with nothing
    // selected.
    val utcMillis = initial?.takeIf { it.year in DatePickerDefaults.YearRange }?.let(::utcMillisOf)
    val state = rememberDatePickerState(initialSelectedDateMillis = utcMillis)
    // The typing field follows a pick on the grid, and a typed date that
    // resolves moves the grid with it.
    var typed by remember { mutableStateOf(initial?.toString().orEmpty()) }
    val selected = state.selectedDateMillis
    LaunchedEffect(selected) {
        if (selected != null) {
            val day = dayOfUtcMillis(selected)
            // This compares parsed days rather than strings, so a grid selection that came from
            // typing leaves the typed text alone. Without it, every keystroke that resolves would
            // be echoed back and could fight the cursor.
            if (typedDay(typed) != day) typed = day.toString()
        }
    }
    val parsed = typedDay(typed)
    // This runs onDay only when the typed text parses. It is typed as () -> Unit so it can serve
    // both Enter and OK.
    val commit = { parsed?.let(onDay); Unit }
    Column(Modifier.requiredWidth(PICKER_WIDTH).verticalScroll(rememberScrollState())) {
        DatePicker(
            state, showModeToggle = false,
            title = {
                StepTitle(title, Modifier.padding(start = 24.dp, top = 16.dp, end = 12.dp))
            },
            headline = {
                TypedBox(
                    "Date as yyyy-mm-dd", "Date", DateKind.DATE.hint, typed,
                    problem = "A date: ${DateKind.DATE.hint}.".takeIf { typed.isNotBlank() && parsed == null },
                    onText = { text ->
                        typed = text
                        // A typed day outside the picker's year range leaves the
                        // grid alone
                        typedDay(text)?.takeIf { it.year in state.yearRange }?.let { day ->
                            val millis = utcMillisOf(day)
                            state.selectedDateMillis = millis
                            // Show the typed day's month as well
                            state.displayedMonthMillis = millis
                        }
                    }, onEnter = commit, modifier = Modifier.padding(start = 24.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
                )
            },
        )
        // OK follows the typed text, not the grid. A grid pick writes the text, so both paths
        // enable it.
        StepButtons(clear, back = null, cancel, ok, enabled = parsed != null, onOk = commit)
    }
}

/** The clock step: the [heading], a typing field, the dial and the buttons. A
 * valid typed time moves the dial, and a dial move rewrites the typed text. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ClockStep(
    heading: String,
    initial: Pair<Int, Int>,
    back: (() -> Unit)?,
    clear: (() -> Unit)?,
    cancel: () -> Unit,
    onTime: (Pair<Int, Int>) -> Unit,
) {
    var typed by remember { mutableStateOf(hhmm(initial)) }
    val parsed = typedTime(typed)
    // The dial's seed and a counter that rebuilds the dial when a typed time
    // moves it
    var spec by remember { mutableStateOf(initial) }
    var made by remember { mutableIntStateOf(0) }
    // Like the calendar, this commits the typed time only when it parses, for both Enter and OK.
    val commit = { parsed?.let(onTime); Unit }
    Column(Modifier.requiredWidth(PICKER_WIDTH).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        StepTitle(heading, Modifier.fillMaxWidth().padding(start = 24.dp, top = 16.dp, end = 12.dp))
        val hint = DateKind.TIME.hint
        TypedBox(
            "Time as hh:mm", "Time", hint, typed,
            problem = "A time: ${DateKind.TIME.hint}, 00:00 to 23:59.".takeIf { typed.isNotBlank() && parsed == null },
            onText = { text ->
                typed = text
                // a valid typed moment moves the dial to it
                val moved = typedTime(text)
                if (moved != null) {
                    spec = moved
                    // The counter changes the key below, which rebuilds the dial at spec.
                    made++
                }
            }, onEnter = commit, modifier = Modifier.padding(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 12.dp),
        )
        // rememberTimePickerState reads its initial hour and minute only when first created, so a
        // typed time cannot move an existing dial. Bumping made rebuilds the state from spec, even
        // when the same time is typed twice.
        key(made) {
            val clock = rememberTimePickerState(initialHour = spec.first, initialMinute = spec.second, is24Hour = true)
            // a dial move rewrites the typed text unless it already says the same
            val dial = clock.hour to clock.minute
            LaunchedEffect(dial) {
                // The comparison keeps the user's own spelling. After a rebuild from a typed
                // "7:05", the dial reads 7 to 5, which already matches, so the text is not
                // rewritten to "07:05" while the user types.
                if (typedTime(typed) != dial) typed = hhmm(dial)
            }
            TimePicker(clock, layoutType = TimePickerLayoutType.Vertical)
        }
        StepButtons(clear, back, cancel, "OK", enabled = parsed != null, onOk = commit)
    }
}

@Composable
private fun StepTitle(title: String, modifier: Modifier) =
    Text(title, modifier, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)

/**
 * The one typing field both steps share: [label] above, [hint] as placeholder,
 * [problem] as the error line. [onText] receives every edit; [onEnter] runs on
 * the keyboard's Done action and on a hardware Enter.
 */
@Composable
private fun TypedBox(
    name: String, label: String, hint: String, text: String, problem: String?,
    onText: (String) -> Unit, onEnter: () -> Unit, modifier: Modifier,
) {
    val keyboard = KeyboardOptions(imeAction = ImeAction.Done)
    val actions = KeyboardActions(onDone = { onEnter() })
    val sized = modifier.fillMaxWidth().semantics { contentDescription = name }
    // A hardware Enter confirms the step, like Done on the soft keyboard
    val gated = sized.onPreviewKeyEvent {
        if (
            it.type == KeyEventType.KeyDown &&
            (it.key == Key.Enter || it.key == Key.NumPadEnter)
        ) {
            onEnter()
            true
        } else {
            false
        }
    }
    OutlinedTextField(
        text,
        onText,
        gated.shortcut(role = ShortcutRole.TEXT, textEntry = true),
        label = { Text(label) },
        placeholder = { Text(hint) },
        supportingText = problem?.let { msg -> { Text(msg) } },
        isError = problem != null,
        keyboardOptions = keyboard,
        keyboardActions = actions,
        singleLine = true,
    )
}

/**
 * The picker's buttons: optional Clear and Back at the start, then Cancel and
 * OK at the end, pushed apart by an empty weight. Cancel carries the cancel
 * shortcut action. OK is disabled while the typed text does not parse.
 */
@Composable
private fun StepButtons(
    clear: (() -> Unit)?, back: (() -> Unit)?, cancel: () -> Unit,
    ok: String, enabled: Boolean, onOk: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        if (clear != null) TextButton(clear, Modifier.shortcut(clear)) { Text("Clear") }
        if (back != null) TextButton(back, Modifier.shortcut(back)) { Text("Back") }
        Spacer(Modifier.weight(1f))
        TextButton(cancel, Modifier.shortcut(cancel, action = ShortcutAction.CANCEL)) { Text("Cancel") }
        // The shortcut shares OK's enabled flag, so it cannot commit unparsed text either.
        TextButton(onOk, Modifier.shortcut(onOk, enabled = enabled), enabled = enabled) { Text(ok) }
    }
}

/**
 * This is midnight UTC of the day, the form DatePickerState selects in. Epoch day 2 gives 2 ×
 * 86,400,000 = 172,800,000.
 */
fun utcMillisOf(day: LocalDate): Long = day.toEpochDays() * DAY_MILLIS

/**
 * floorDiv rounds toward the earlier day, so millis before the epoch land on the right date. -1
 * gives epoch day -1, where plain division would give day 0.
 */
fun dayOfUtcMillis(millis: Long): LocalDate = LocalDate.fromEpochDays(millis.floorDiv(DAY_MILLIS))

val CalendarIcon: ImageVector = lucide("calendar") {
    path("M8 2v4")
    path("M16 2v4")
    path("M5 4h14a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z")
    path("M3 10h18")
}

private val ClockIcon: ImageVector = lucide("clock") {
    circle(12f, 12f, 10f)
    path("M12 6v6l4 2")
}
