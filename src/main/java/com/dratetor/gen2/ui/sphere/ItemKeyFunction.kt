/*
 * Turns a per-item key function into a lookup by index, reading items[index] first.
 */
package com.dratetor.gen2.ui.sphere

class ItemKeyFunction(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
