package com.dratetor.gen2.ui.sphere

/** Default per-item function for lazy list items: always null. */
object NullItemKey : (Any?) -> Any? {
    /**
     * A null key leaves the lazy list to fall back on its default.
     */
    override fun invoke(item: Any?): Nothing? = null
}
