/*
 * Binds one NodeRef to a select callback, so invoking it runs that callback with no arguments.
 */
package com.dratetor.gen2.ui.sphere

/** Selects the given node. */
private class SelectAction(private val onSelect: (NodeRef) -> Unit, private val ref: NodeRef) : () -> Unit {
    override fun invoke() { onSelect(ref) }
}
