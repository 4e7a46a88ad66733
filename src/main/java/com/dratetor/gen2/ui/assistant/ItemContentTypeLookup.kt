/*
 * Maps a list index to the content type that the given function reports for the item at that
 * index.
 */
package com.dratetor.gen2.ui.assistant

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
