package com.dratetor.gen2.ui.platform

/**
 * The address bar: the current route hash, back/forward navigation through
 * its history, and changes the user makes to it.
 */
interface AddressBar {
    /** The current route fragment. */
    val hash: String

    /** Records [hash] as an entry in the back/forward history. */
    fun push(hash: String)

    /** Swaps the current entry in place, leaving history without a back step. */
    fun replace(hash: String)

    /** Steps back a page. */
    fun back()

    /** Steps forward a page. */
    fun forward()

    /** Calls [listener] whenever the user navigates; the returned lambda detaches it. */
    fun onChange(listener: (hash: String) -> Unit): () -> Unit
}
