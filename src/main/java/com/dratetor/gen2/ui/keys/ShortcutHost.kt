package com.dratetor.gen2.ui.keys

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.dratetor.gen2.ui.format.nowMillis
import com.dratetor.gen2.ui.platform.dealtBadgesHidden
import com.dratetor.gen2.ui.platform.hasFinePointer

/**
 * Owns the focused text box and the stack of input layers, and tells the screen
 * which one is active.
 */
class ShortcutHost(
    internal val menuKeys: Int,
) {
    private val layers = mutableListOf<ShortcutLayer>()
    internal var top by mutableStateOf<ShortcutLayer?>(null)
        private set

    /** Whether the shortcut UI shows; seeded from [hasFinePointer] and turned on by the first key press. */
    internal var keyboard by mutableStateOf(hasFinePointer())

    /** Whether dealt badges are hidden on this platform. */
    internal val dealtHidden: Boolean = dealtBadgesHidden()

    /** The control whose text box is focused, if any. */
    private var typingIn by mutableStateOf<ShortcutControl?>(null)

    /** Tracks a focus change of the text box [control]. */
    internal fun focused(
        control: ShortcutControl,
        focused: Boolean,
    ) {
        // A blur only clears its own control, so a late blur after another box gained focus keeps
        // the new one.
        if (focused) typingIn = control else if (typingIn === control) typingIn = null
    }

    /** Leave a focused text box. */
    internal fun leaveTextBox() {
        typingIn = null
    }

    /** Until this time, slot keys are treated as typing rather than shortcuts. */
    private var typingUntil = 0L

    /** Whether focus is in a text box, so a typed digit goes to it, not a menu slot. */
    internal val typing: Boolean get() = typingIn != null

    /** Add [layer] as the topmost level. */
    internal fun push(layer: ShortcutLayer) {
        layers += layer
        top = layer
    }

    /** Remove [layer]; routing falls back to the one beneath it. */
    internal fun pop(layer: ShortcutLayer) {
        layers -= layer
        // Falls back to whatever is last, or null once the stack is empty; popping a lower layer
        // leaves the top unchanged.
        top = layers.lastOrNull()
    }

    /** A new screen: resets the bottom layer. */
    fun newScreen() {
        // No-op while no layer is pushed.
        layers.firstOrNull()?.reset()
    }

    /** Whether a physical Enter key is currently held down. */
    var enterHeld = false
        internal set

    /** Handles a key before the focused control sees it; returns true if consumed. */
    internal fun onPreviewKey(
        event: KeyEvent,
        layer: ShortcutLayer,
    ): Boolean {
        // Updated on both press and release, ahead of the KeyDown filter, so releasing Enter
        // clears it.
        if (event.key == Key.Enter || event.key == Key.NumPadEnter) {
            enterHeld = event.type == KeyEventType.KeyDown
        }
        if (event.type != KeyEventType.KeyDown) return false
        if (!keyboard) {
            // The first key turns the shortcut UI on, then passes through.
            keyboard = true
            return false
        }
        // Navigation and commit keys end the typing window.
        if (event.key == Key.Tab || event.key == Key.Enter || event.key == Key.Escape) {
            // Cleared before the modifier check, so Ctrl+Enter also ends the window.
            typingUntil = 0L
        }
        if (event.isCtrlPressed || event.isAltPressed || event.isMetaPressed) return false
        // A text box owns the keys; other than navigation keys, each one extends the typing window.
        if (typing) {
            // Each typed key keeps slot keys off for 600 ms: a key at 1000 blocks digits until
            // 1600, even after the box loses focus.
            if (event.key !in NON_TYPING) typingUntil = nowMillis() + TYPING_GRACE_MS
            return false
        }
        val slot = slotOf(event) ?: return false
        // Keys arriving within the typing window are not shortcuts.
        if (nowMillis() < typingUntil) return false
        // Only the topmost layer answers slot keys.
        if (layer !== top) return false
        // If several controls hold this slot, the first entry in iteration order wins.
        val control = layer.keys.entries.firstOrNull { it.value == slot }?.key ?: return false
        // A slot owned by a control no longer in the layer's controls passes through.
        if (control !in layer.controls) return false
        layer.fixed = true
        control.activate()
        return true
    }

    /** Handles a key on the focused surface: Escape leaves a text box, arrows turn pages. */
    internal fun onKey(
        event: KeyEvent,
        layer: ShortcutLayer,
        leaveTextBox: () -> Unit,
    ): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        if (event.isCtrlPressed || event.isAltPressed || event.isMetaPressed) return false
        when (event.key) {
            Key.Escape ->
                if (typing) {
                    leaveTextBox()
                    return true
                } else {
                    return false
                }
        }
        // While a text box is focused, every key belongs to it; only the top layer pages.
        if (typing || layer !== top) return false
        val pager = layer.pager ?: return false
        when (event.key) {
            Key.DirectionLeft -> if (event.isShiftPressed) pager.first() else pager.previous()
            Key.DirectionRight -> if (event.isShiftPressed) pager.last() else pager.next()
            else -> return false
        }
        return true
    }

    private companion object {
        // Keys that never extend the typing window.
        val NON_TYPING =
            setOf(
                Key.ShiftLeft,
                Key.ShiftRight,
                Key.Tab,
                Key.Escape,
                Key.Enter,
            )

        /** Top-row digit keys in slot order: 1 to 9, then 0. */
        val DIGITS = listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine, Key.Zero)

        /** Number pad keys in slot order: 1 to 9, then 0. */
        val PAD =
            listOf(
                Key.NumPad1,
                Key.NumPad2,
                Key.NumPad3,
                Key.NumPad4,
                Key.NumPad5,
                Key.NumPad6,
                Key.NumPad7,
                Key.NumPad8,
                Key.NumPad9,
                Key.NumPad0,
            )

        /**
         * Map [event] to a slot: top row 0..9, plus 10 with Shift; an unshifted
         * pad key 0..9. Null for anything else.
         */
        fun slotOf(event: KeyEvent): Int? {
            // Top row gives its index, so 1 is slot 0 and 0 is slot 9; Shift adds 10, so Shift+1
            // is slot 10.
            DIGITS.indexOf(event.key).takeIf { it >= 0 }?.let { return it + if (event.isShiftPressed) 10 else 0 }
            // Shifted pad keys map to null and pass through.
            return PAD.indexOf(event.key).takeIf { it >= 0 && !event.isShiftPressed }
        }
    }
}
