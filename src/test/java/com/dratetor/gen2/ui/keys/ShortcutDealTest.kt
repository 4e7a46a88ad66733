package com.dratetor.gen2.ui.keys

import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.KEYCODE_1
import android.view.KeyEvent.KEYCODE_3
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.KeyEvent
import com.dratetor.gen2.ui.platform.AndroidHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * How a layer deals its number keys to controls (fixed keys, the Save and Cancel menu slots,
 * then reading order), how a second after dealing freezes the slots, and how a slot key reaches
 * its control through the host.
 */
@RunWith(RobolectricTestRunner::class)
class ShortcutDealTest {

    @Before
    fun attachHost() {
        // The host reads the device's pointer and touch screen through the attached activity.
        AndroidHost.attach(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
    }

    /** A control on [layer] placed at [left], [top], 40 by 20, activating [onClick]. */
    private fun control(
        layer: ShortcutLayer,
        left: Float,
        top: Float,
        action: ShortcutAction? = null,
        role: ShortcutRole = ShortcutRole.BUTTON,
        required: Boolean = false,
        enabled: Boolean = true,
        fixedKey: Int? = null,
        onClick: () -> Unit = {},
    ) = ShortcutControl().also {
        it.bounds = Rect(left, top, left + 40f, top + 20f)
        it.action = action
        it.role = role
        it.required = required
        it.enabled = enabled
        it.fixedKey = fixedKey
        it.activate = onClick
        layer.controls.add(it)
    }

    private fun press(code: Int) = KeyEvent(android.view.KeyEvent(ACTION_DOWN, code))

    @Test
    fun fixedKeysThenSaveAndCancelThenReadingOrder() {
        val layer = ShortcutLayer(ShortcutHost(menuKeys = 2))
        // Registered out of reading order: the lower line first, then right before left.
        val low = control(layer, 0f, 100f)
        val right = control(layer, 200f, 0f)
        val left = control(layer, 0f, 0f)
        val save = control(layer, 300f, 300f, action = ShortcutAction.SAVE)
        val cancel = control(layer, 0f, 300f, action = ShortcutAction.CANCEL)
        val pinned = control(layer, 500f, 500f, fixedKey = 1)
        layer.deal()
        assertEquals(0, layer.keys[pinned])
        assertEquals(2, layer.keys[save])
        assertEquals(3, layer.keys[cancel])
        assertEquals(4, layer.keys[left])
        assertEquals(5, layer.keys[right])
        assertEquals(6, layer.keys[low])
    }

    @Test
    fun disabledUnplacedAndOptionalFieldsGetNoKey() {
        val layer = ShortcutLayer(ShortcutHost(menuKeys = 0))
        val off = control(layer, 0f, 0f, enabled = false)
        val optional = control(layer, 50f, 0f, role = ShortcutRole.FIELD)
        val required = control(layer, 100f, 0f, role = ShortcutRole.FIELD, required = true)
        val hidden = control(layer, 150f, 0f).also { it.bounds = null }
        layer.deal()
        assertNull(layer.keys[off])
        assertNull(layer.keys[optional])
        assertNull(layer.keys[hidden])
        // Save and Cancel hold slots 0 and 1 even with nobody to take them.
        assertEquals(mapOf(required to 2), layer.keys)
    }

    @Test
    fun moreControlsThanSlotsLeaveTheLastWithoutAKey() {
        val layer = ShortcutLayer(ShortcutHost(menuKeys = 0))
        val row = (0 until 20).map { control(layer, it * 50f, 0f) }
        layer.deal()
        // 20 slots less the two menu slots.
        assertEquals(18, layer.keys.size)
        assertEquals(19, layer.keys[row[17]])
        assertNull(layer.keys[row[18]])
    }

    @Test
    fun aSecondAfterDealingTheSlotsStayPutWhileControlsComeAndGo() {
        val layer = ShortcutLayer(ShortcutHost(menuKeys = 0))
        val first = control(layer, 100f, 0f)
        val second = control(layer, 200f, 0f)
        val clock = TestCoroutineScheduler()
        CoroutineScope(StandardTestDispatcher(clock)).launch { dealThenFix(layer) }
        clock.runCurrent()
        assertEquals(mapOf(first to 2, second to 3), layer.keys)
        assertFalse(layer.fixed)
        clock.advanceTimeBy(1001)
        assertTrue(layer.fixed)
        // A control appearing before the others takes a free slot instead of shifting theirs.
        val before = control(layer, 0f, 0f)
        layer.deal()
        assertEquals(mapOf(first to 2, second to 3, before to 4), layer.keys)
        // A new screen deals afresh in reading order.
        layer.reset()
        layer.deal()
        assertEquals(mapOf(before to 2, first to 3, second to 4), layer.keys)
    }

    @Test
    fun nothingDealtLeavesTheLayerUnfixed() {
        val layer = ShortcutLayer(ShortcutHost(menuKeys = 0))
        control(layer, 0f, 0f, enabled = false)
        val clock = TestCoroutineScheduler()
        CoroutineScope(StandardTestDispatcher(clock)).launch { dealThenFix(layer) }
        clock.advanceTimeBy(1001)
        assertFalse(layer.fixed)
    }

    @Test
    fun aSlotKeyActivatesItsControlOnlyOnTheTopLayer() {
        val host = ShortcutHost(menuKeys = 0)
        val below = ShortcutLayer(host)
        val top = ShortcutLayer(host)
        var pressed = ""
        control(below, 0f, 0f) { pressed += "below" }
        control(top, 0f, 0f) { pressed += "top" }
        host.push(below)
        host.push(top)
        below.deal()
        top.deal()
        host.keyboard = true
        // The first free slot is 2, pressed as the digit 3.
        assertFalse(host.onPreviewKey(press(KEYCODE_3), below))
        assertTrue(host.onPreviewKey(press(KEYCODE_3), top))
        assertEquals("top", pressed)
        // A slot nobody holds passes through.
        assertFalse(host.onPreviewKey(press(KEYCODE_1), top))
        // Once the top layer leaves, the one beneath answers.
        host.pop(top)
        assertTrue(host.onPreviewKey(press(KEYCODE_3), below))
        assertEquals("topbelow", pressed)
    }

    @Test
    fun theFirstKeyOnlyTurnsTheShortcutsOnAndTypingKeepsDigitsForTheBox() {
        val host = ShortcutHost(menuKeys = 0)
        val layer = ShortcutLayer(host)
        var pressed = 0
        control(layer, 0f, 0f) { pressed++ }
        val box = control(layer, 0f, 100f, role = ShortcutRole.FIELD)
        host.push(layer)
        layer.deal()
        host.keyboard = false
        assertFalse(host.onPreviewKey(press(KEYCODE_3), layer))
        assertTrue(host.keyboard)
        assertEquals(0, pressed)
        // While a text box has focus the digit is typed, not a shortcut.
        host.focused(box, true)
        assertFalse(host.onPreviewKey(press(KEYCODE_3), layer))
        assertEquals(0, pressed)
    }
}
