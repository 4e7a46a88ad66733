package com.dratetor.gen2.ui.nav

/**
 * Hands deep links to whoever listens, holding one until a listener takes it
 * when nobody is attached yet.
 */
internal object LaunchLinks {

    private var waiting: String? = null
    private val listeners = mutableListOf<(String) -> Unit>()

    /** A link arrived. Given to every listener if any is attached, held for the
     *  next [take] otherwise. Only the fragment, with its `#`, is kept; a link
     *  without one is ignored. */
    fun offer(link: String) {
        // Only the first '#' splits: "x#a#b" keeps "#a#b"; "x#" is ignored.
        val fragment = link.substringAfter('#', "")
        if (fragment.isEmpty()) return

        val hash = "#$fragment"
        // A copy is iterated so a listener may unregister during delivery. A held link is never
        // pushed to later listeners; only take returns it.
        if (listeners.isEmpty()) waiting = hash
        else listeners.toList().forEach { it(hash) }
    }

    /** The link held by [offer], if any — consumed by the caller. One slot:
     *  a second link while the first is unconsumed replaces it. */
    fun take(): String? = waiting.also { waiting = null }

    /** Registers [listener]; the returned function unregisters it. */
    fun listen(listener: (String) -> Unit): () -> Unit {
        listeners += listener
        return { listeners -= listener }
    }
}
