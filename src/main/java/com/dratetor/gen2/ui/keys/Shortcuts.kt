package com.dratetor.gen2.ui.keys

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dratetor.gen2.ui.platform.keyboardShortcutsOffered
import com.dratetor.gen2.ui.platform.onEnterReleased
import com.dratetor.gen2.ui.platform.reclaimKeyboard

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/** The [ShortcutHost] above this location, or null where shortcuts are not offered. */
internal val LocalShortcutHost = staticCompositionLocalOf<ShortcutHost?> { null }

/** The [ShortcutLayer] above this location, or null outside any layer. */
internal val LocalShortcutLayer = staticCompositionLocalOf<ShortcutLayer?> { null }

/**
 * Offer the keyboard shortcut system for [keys]. Returns a [ShortcutHost], or null where shortcuts are not offered
 * (a layer then behaves as plain content: no focus, no key handling, no badges).
 */
@Composable
fun rememberShortcutHost(keys: ShortcutKeys): ShortcutHost? {
    // New keys build a new host. Null when the platform offers no shortcuts.
    val host = remember(keys) { if (keyboardShortcutsOffered()) ShortcutHost(keys.menuKeys) else null }
    DisposableEffect(host) {
        // Clear the held-Enter flag whenever Enter is released.
        val unregister = host?.let {
            onEnterReleased { it.enterHeld = false }
        }
        StopOnDispose(unregister)
    }
    return host
}

/**
 * The focusable region holding one layer's content: registers a [ShortcutLayer] with the host, provides it to the
 * [shortcut] controls below, routes key events through it and takes focus back whenever this layer is on top and focus
 * has left it. Without a host the content is only made selectable.
 */
@Composable
fun ShortcutLayer(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val host = LocalShortcutHost.current
    if (host == null) {
        // No host: no focus, no key handling, no badges; the content stays selectable.
        Box(modifier, contentAlignment = Alignment.TopStart) {
            SelectionContainer { content() }
        }
        return
    }

    val layer = remember(host) { ShortcutLayer(host) }
    val focus = remember { FocusRequester() }
    val manager = LocalFocusManager.current
    var focused by remember { mutableStateOf(false) }
    // requestFocus throws while the requester is not attached to a node. The failure is ignored
    // and reclaimKeyboard still runs.
    val take = remember {
        { runCatching { focus.requestFocus() }; reclaimKeyboard() }
    }

    // Keep this layer on the host's stack while composed, and take focus when it becomes top or loses focus while on top.
    DisposableEffect(layer) {
        // Every push is paired with a pop on disposal, so a layer leaving composition never stays
        // on the stack.
        host.push(layer)
        LayerPopOnDispose(host, layer)
    }
    // snapshotFlow emits the current version first, so the keys are dealt as soon as the layer
    // starts, and again on every change of its controls. collectLatest drops a pending fix when
    // the controls change again within the settling second.
    LaunchedEffect(layer) { snapshotFlow { layer.version }.collectLatest { dealThenFix(layer) } }
    // Compared by identity: only the layer at the top of the host's stack takes focus and shows
    // badges.
    val active = host.top === layer
    // A change of layer.screens relaunches this, so the top layer takes focus again.
    LaunchedEffect(active, layer.screens) { if (active) take() }
    // While this layer is on top and focus has left it, wait FOCUS_RETURN_MS before taking focus
    // back. If focus returns sooner, the key change cancels the wait.
    LaunchedEffect(active, focused) {
        if (active && !focused) {
            delay(FOCUS_RETURN_MS)
            take()
        }
    }

    CompositionLocalProvider(LocalShortcutLayer provides layer) {
        Box(
            modifier
                .onFocusChanged { focused = it.hasFocus }
                .focusRequester(focus)
                .focusable()
                .onPreviewKeyEvent(remember(host, layer) { KeyPreview(host, layer) })
                .onKeyEvent(remember(host, layer, manager) { KeyTakeFocus(host, layer, manager, take) }),
            contentAlignment = Alignment.TopStart,
        ) {
            SelectionContainer { content() }
        }
    }
}

/**
 * Install [pager] as this layer's pager while composed; the installed pager always calls the latest [pager]'s actions.
 * Does nothing outside a layer.
 */
@Composable
fun ShortcutPager(pager: Pager) {
    val layer = LocalShortcutLayer.current ?: return
    val current = rememberUpdatedState(pager)
    DisposableEffect(layer) {
        val installed = Pager(
            first = { current.value.first() },
            previous = { current.value.previous() },
            next = { current.value.next() },
            last = { current.value.last() },
        )
        layer.pager = installed
        // Clear the pager only if it is still this one, so a pager installed later by another
        // ShortcutPager survives this one's disposal.
        PagerDetachOnDispose(layer, installed)
    }
}

/**
 * Register this control with the layer above it: report its bounds, draw its key as a badge when shown, and activate it
 * through [onClick].
 *
 * No layer above → the modifier changes nothing. [role], [required], [enabled], [action] and [key] are passed to the
 * control; a [key] fixes its slot. [textEntry] marks a text field: activating it focuses the field, and its focus is
 * reported to the host.
 */
fun Modifier.shortcut(
    onClick: () -> Unit = {},
    role: ShortcutRole = ShortcutRole.BUTTON,
    required: Boolean = false,
    enabled: Boolean = true,
    action: ShortcutAction? = null,
    key: Int? = null,
    textEntry: Boolean = false,
): Modifier = composed {
    val layer = LocalShortcutLayer.current ?: return@composed this
    val host = layer.host
    val control = remember(layer) { ShortcutControl() }
    val fieldFocus = remember { FocusRequester() }
    // A text field's activation focuses it; any other control calls the latest [onClick].
    val currentOnClick = rememberUpdatedState(onClick)
    val activateAction = if (textEntry) {
        remember(this) { { runCatching { fieldFocus.requestFocus() }; Unit } }
    } else {
        remember(currentOnClick) { { currentOnClick.value() } }
    }
    // Reassigned on every composition, so the control always holds the current activation.
    control.activate = activateAction
    SideEffect {
        val changedSlot = control.role != role || control.required != required || control.enabled != enabled ||
                control.action != action || control.fixedKey != key
        control.role = role
        control.required = required
        control.enabled = enabled
        control.action = action
        control.fixedKey = key
        control.textEntry = textEntry
        if (changedSlot) layer.changed() // a textEntry change alone does not notify the layer
    }
    DisposableEffect(layer, control) {
        layer.controls.add(control)
        layer.changed()
        // Removing the control must also let the host drop any focus or typing state it
        // recorded for it.
        ControlRemoveOnDispose(layer, control, host)
    }
    val index = layer.keys[control]
    val textMeasurer = rememberTextMeasurer()
    val onSurface = MaterialTheme.colorScheme.onSurface
    val highest = MaterialTheme.colorScheme.surfaceContainerHighest
    // A badge needs an assigned slot, keyboard use, and this layer on top. While dealt badges are
    // hidden, only controls with an action or a fixed key keep theirs.
    val showKey = index != null && host.keyboard && host.top === layer && (!host.dealtHidden || action != null || key != null)
    val alpha = if (host.typing) 0.2f else 0.6f
    val report = remember(control, layer) {
        { coordinates: LayoutCoordinates ->
            val box = coordinates.boundsInRoot()
            // Zero-width or zero-height bounds count as unplaced, which drops the control from
            // readingOrder. The layer is notified only on a real change, not on every layout pass.
            val next = if (box.width > 0f && box.height > 0f) box else null
            if (next != control.bounds) {
                control.bounds = next
                layer.changed()
            }
            Unit
        }
    }
    var result = this.onGloballyPositioned(report)
    // A text field takes the field focus requester and reports its focus to the host.
    if (textEntry) result = result.focusRequester(fieldFocus).onFocusChanged { host.focused(control, it.isFocused) }
    // index is never null when showKey is true, so the 0 fallback is never drawn.
    result.drawWithBadge(showKey, index ?: 0, onSurface, highest, alpha, textMeasurer)
}

/**
 * Report this field's focus to the host as a typing control. A no-op where there is no layer.
 */
fun Modifier.typedIn(): Modifier = composed {
    val host = LocalShortcutLayer.current?.host ?: return@composed this
    val control = remember(host) { ShortcutControl() }
    DisposableEffect(host, control) { FocusOffOnDispose(host, control) }
    onFocusChanged { host.focused(control, it.isFocused) }
}

/** Paint the slot badge over the control's drawn content when shown. */
private fun Modifier.drawWithBadge(
    shown: Boolean,
    index: Int,
    onSurface: Color,
    surfaceHighest: Color,
    alpha: Float,
    textMeasurer: TextMeasurer,
): Modifier = if (!shown) this else drawWithContent {
    drawContent()
    // Slots 0 to 8 show "1" to "9" and slot 9 shows "0". Slots 10 to 19 repeat the same digits
    // behind a shift arrow, so slot 10 shows the arrow and "1".
    val label = ((index + 1) % 10).toString()
    val labelStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 9.sp, fontWeight = FontWeight.SemiBold, lineHeight = 12.sp)
    val textLayout = textMeasurer.measure(text = label, style = labelStyle)
    val padding = 3.dp.toPx()
    val corner = 3.dp.toPx()
    // The arrow is half the label height wide and is separated from the digit by a 1dp gap.
    val arrowWidth = if (index >= 10) textLayout.size.height * 0.5f else 0f
    val gap = if (index >= 10) 1.dp.toPx() else 0f
    val badgeWidth = arrowWidth + gap + textLayout.size.width + padding * 2
    val badgeHeight = textLayout.size.height.toFloat()
    // The badge sits in the control's top-right corner, inset 1dp from both edges.
    val badgeOrigin = Offset(size.width - badgeWidth - 1.dp.toPx(), 1.dp.toPx())
    val inkColor = onSurface.copy(alpha = alpha)
    // The fill alpha scales with the ink alpha: 0.9 at the normal 0.6 and 0.3 at the typing 0.2.
    drawRoundRect(surfaceHighest.copy(alpha = 0.9f * alpha / 0.6f), badgeOrigin, Size(badgeWidth, badgeHeight), CornerRadius(corner, corner))
    if (index >= 10) {
        // Slots from ten up carry a shift arrow before the digit.
        val x = badgeOrigin.x + padding
        val top = badgeOrigin.y + badgeHeight * 0.2f
        val bottom = badgeOrigin.y + badgeHeight * 0.8f
        val mid = (top + bottom) / 2f
        val shift = Path().apply {
            moveTo(x + arrowWidth * 0.5f, top)
            lineTo(x + arrowWidth, mid)
            lineTo(x + arrowWidth * 0.72f, mid)
            lineTo(x + arrowWidth * 0.72f, bottom)
            lineTo(x + arrowWidth * 0.28f, bottom)
            lineTo(x + arrowWidth * 0.28f, mid)
            lineTo(x, mid)
            close()
        }
        drawPath(shift, inkColor, style = Stroke(width = 1.dp.toPx() * 0.8f))
    }
    drawText(
        textLayout,
        color = inkColor,
        topLeft = Offset(badgeOrigin.x + padding + arrowWidth + gap, badgeOrigin.y),
    )
}

/**
 * The reading order of the placed [controls]: top line first, left to right within a line. A control joins the current
 * line when its top lies above the vertical middle of the line's first control.
 */
fun readingOrder(controls: List<ShortcutControl>): List<ShortcutControl> {
    // Controls without bounds are left out; after this filter every remaining bounds is non-null.
    val placed = controls.filter { it.bounds != null }.sortedBy { it.bounds!!.top }
    val lines = mutableListOf<MutableList<ShortcutControl>>()
    var lineTop = Float.NEGATIVE_INFINITY
    for (control in placed) {
        val box = control.bounds!!
        // A control opens a new line once its top reaches the vertical middle of the current
        // line's first control. Example: a first control spanning 0 to 40 sets the line middle to
        // 20. A control with top 10 joins that line, and one with top 20 starts the next.
        if (lines.isEmpty() || box.top >= lineTop) {
            lines.add(mutableListOf(control))
            lineTop = box.center.y
        } else {
            lines.last().add(control)
        }
    }
    return lines.flatMap { line -> line.sortedBy { it.bounds!!.left } }
}

internal const val TYPING_GRACE_MS = 600L
private const val FOCUS_RETURN_MS = 150L
internal const val SETTLE_MS = 1000L

internal const val SLOTS = 20
