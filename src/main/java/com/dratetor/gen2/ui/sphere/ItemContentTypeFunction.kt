/*
 * Turns a per-item content-type function into a lookup by index; an index outside items throws.
 */
package com.dratetor.gen2.ui.sphere

class ItemContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
