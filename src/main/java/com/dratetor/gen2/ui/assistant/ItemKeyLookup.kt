/*
 * Maps a list index to the key that the given key function computes for the item at that index.
 */
package com.dratetor.gen2.ui.assistant

class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
