/*
 * Key function that maps every entry to null, whatever it is.
 */
package com.dratetor.gen2.ui.menu

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(entry: Any?): Any? = null
}
