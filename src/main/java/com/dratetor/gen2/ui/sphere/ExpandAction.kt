/*
 * Binds one NodeRef to an expand callback, so invoking it runs that callback with no arguments.
 */
package com.dratetor.gen2.ui.sphere

/** Expands the given node. */
private class ExpandAction(private val onExpand: (NodeRef) -> Unit, private val ref: NodeRef) : () -> Unit {
    override fun invoke() { onExpand(ref) }
}
