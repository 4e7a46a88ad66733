package com.dratetor.gen2.ui.keys

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Shortcut state for one screen: the controls registered on it and the
 * key slot dealt to each of them.
 */
class ShortcutLayer internal constructor(internal val host: ShortcutHost) {

    /** Controls registered on this screen, in registration order. */
    internal val controls = mutableListOf<ShortcutControl>()

    /**
     * Bumped by changed() and reset(); as Compose state, reading it lets callers react to control
     * changes.
     */
    internal var version by mutableIntStateOf(0)

    /** Slot of every control that currently has a key. A new map is
     *  published on every deal. */
    internal var keys by mutableStateOf<Map<ShortcutControl, Int>>(emptyMap())

    /** Slots dealt to ordinary controls. While [fixed], a control keeps its
     *  slot here until it leaves, loses its bounds or the slot is claimed. */
    private var assigned = LinkedHashMap<ShortcutControl, Int>()

    /** How many times the dealing has been reset. */
    internal var screens by mutableIntStateOf(0)

    /**
     * Freeze the deal: controls keep the slots they already have and only
     * new controls get free ones. [dealThenFix] turns this on a second after
     * dealing; [reset] turns it off.
     */
    internal var fixed = false

    internal var pager: Pager? = null

    internal fun changed() { version++ }

    internal fun reset() {
        // A fresh map, with fixed off, makes the next deal start over in reading order.
        assigned = LinkedHashMap()
        fixed = false
        screens++
        changed()
    }

    // ---- the dealer -------------------------------------------------

    /**
     * Deal a slot to each control: fixed keys first, then the first Save
     * and Cancel at the host's menu slots, then the remaining eligible
     * controls in reading order.
     */
    internal fun deal() {
        val named = LinkedHashMap<ShortcutControl, Int>()
        val held = LinkedHashSet<Int>()

        fun claim(control: ShortcutControl?, slot: Int) {
            // Slots run 0 to 19, so a fixed key of 0 or over 20 is ignored.
            if (control == null || slot !in 0 until SLOTS) return
            // First claim wins: a later control asking for the same slot, or a second claim by the
            // same control, is dropped.
            if (slot in held || control in named || control.bounds == null) return
            named[control] = slot
            held.add(slot)
        }

        // Controls with a fixed key claim it first; fixed keys count from 1.
        controls.forEach { control -> control.fixedKey?.let { claim(control, it - 1) } }

        // The first Save and Cancel in reading order take the menu slots.
        claim(readingOrder(controls.filter { it.action == ShortcutAction.SAVE }).firstOrNull(), host.menuKeys)
        claim(readingOrder(controls.filter { it.action == ShortcutAction.CANCEL }).firstOrNull(), host.menuKeys + 1)

        // Free slots after the menu slots, and the controls that may take them.
        val slots = (host.menuKeys + 2 until SLOTS).filter { it !in held }
        val candidates = readingOrder(controls.filter { it !in named && eligible(it) })
        if (fixed) {
            // Keep earlier slots that are still valid; fill the rest for new
            // controls in reading order.
            val open = slots.toSet()
            assigned.entries
                .removeAll { (c, k) -> k !in open || c in named || c !in controls || c.bounds == null }
            val taken = assigned.values.toMutableSet()
            var next = 0
            for (c in candidates) {
                if (c in assigned) continue
                // Slots ascend and next only moves forward, so new controls get the lowest free
                // slots.
                while (next < slots.size && slots[next] in taken) next++
                if (next >= slots.size) break
                assigned[c] = slots[next].also(taken::add)
            }
        } else {
            // Deal afresh in reading order.
            val dealt = LinkedHashMap<ShortcutControl, Int>()
            // Candidates past the number of free slots get no key.
            candidates.take(slots.size).forEachIndexed { i, c -> dealt[c] = slots[i] }
            assigned = dealt
        }

        keys = named + assigned
    }

    /** Visible, enabled controls; fields only when they are required. */
    private fun eligible(c: ShortcutControl) =
        c.bounds != null && c.enabled && (c.role != ShortcutRole.FIELD || c.required)
}
