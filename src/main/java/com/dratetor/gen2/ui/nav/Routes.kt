/*
 * Converts between URL hash strings and Route values: parse reads a hash into a Route, and hash
 * writes a Route back as a hash string. A hash is a '/'-separated path plus an optional query.
 * Lower-case head words choose the screen, menu and legal routes. A head starting with an
 * upper-case letter is an entity. Any other head becomes an account route.
 */
package com.dratetor.gen2.ui.nav

import com.dratetor.gen2.ui.percentDecoded
import com.dratetor.gen2.ui.percentEncoded

/** Hash ⇄ Route. Entity names are path segments so they are percent-encoded. */
object Routes {
    /**
     * These heads are matched before the upper-case entity check, so they take priority over any
     * other head.
     */
    private const val NEW = "new"
    private const val GROUP = "menu"
    private const val SCREEN = "screen"
    private const val LEGAL = "legal"

    /** Names that parse to their own account screen; any other lower-case head falls back to sign-in. */
    val ACCOUNT_SCREENS = setOf(
        "signin", "signup", "verify", "forgot",
        "reset", "accept-invite", "confirm-email",
    )

    fun parse(hash: String): Route {
        // Only one leading '#' and one '/' are removed, and the path and query split at the first
        // '?'.
        val raw = hash.removePrefix("#").removePrefix("/")
        val path = raw.substringBefore('?')
        val query = raw.substringAfter('?', "")
        // Split BEFORE decoding so an encoded '&' (%26) inside a value is not a
        // separator; '+' is a space (form-encoded).
        val params = query.split('&').filter { it.isNotEmpty() }.associate {
            // A pair without '=' gets an empty value. A repeated key keeps its last value, since
            // associate overwrites earlier entries.
            percentDecoded(it.substringBefore('=').replace('+', ' ')) to percentDecoded(it.substringAfter('=', "").replace('+', ' '))
        }
        // Empty segments are dropped, so "#//Order/" parses the same as "#/Order".
        val seg = path.split('/').filter { it.isNotEmpty() }.map { percentDecoded(it) }
        if (seg.isEmpty()) return Route.Home
        when (seg[0]) {
            SCREEN -> {
                val name = seg.getOrNull(1) ?: return Route.Home
                val pid = seg.getOrNull(2)
                if (pid == null) return Route.Screen(name)
                // Only the literal "new" means a create form. Any other third segment is a row
                // pid.
                if (pid != NEW) return Route.ScreenRow(name, pid)
                // `?from=<entity>&fromId=<pid>` = a create under a parent.
                val from = params["from"].orEmpty().ifEmpty { null }
                val fromId = params["fromId"].orEmpty().ifEmpty { null }
                // The parent is kept only when both from and fromId are non-empty. For example,
                // "#/screen/Orders/new?from=Customer&fromId=7" gives ScreenRow("Orders", null,
                // "Customer", "7").
                return if (from != null && fromId != null) Route.ScreenRow(name, null, from = from, fromId = fromId) else Route.ScreenRow(name, null)
            }
            GROUP -> return seg.getOrNull(1)?.let { Route.Group(it) } ?: Route.Home
            LEGAL -> return Route.Legal(seg.getOrNull(1))
        }
        // Segments after the second are ignored, so "#/Order/5/x" gives Row("Order", "5").
        if (seg[0].first().isUpperCase()) {
            return when {
                seg.size == 1 -> Route.List(seg[0])
                seg[1] == NEW -> Route.Row(seg[0], null)
                else          -> Route.Row(seg[0], seg[1])
            }
        }
        // An account screen restores it; any other unknown route stays the
        // sign-in fallback.
        return Route.Account(if (seg[0] in ACCOUNT_SCREENS) seg[0] else "signin", params)
    }

    fun hash(route: Route): String = when (route) {
        Route.Home             -> "#/"
        is Route.List          -> "#/${percentEncoded(route.entity)}"
        is Route.Row           -> "#/${percentEncoded(route.entity)}/${route.pid?.let { percentEncoded(it) } ?: NEW}"
        is Route.Screen        -> "#/$SCREEN/${percentEncoded(route.name)}"
        is Route.Legal         -> "#/$LEGAL" + (route.doc?.let { "/${percentEncoded(it)}" } ?: "")
        is Route.ScreenRow     -> {
            // The query is written only for a create form with both parent fields set, which is
            // the same condition parse accepts.
            val fromQ = if (route.pid == null && route.from != null && route.fromId != null)
                "?from=${percentEncoded(route.from)}&fromId=${percentEncoded(route.fromId)}" else ""
            "#/$SCREEN/${percentEncoded(route.name)}/${route.pid?.let { percentEncoded(it) } ?: NEW}$fromQ"
        }
        is Route.Group         -> "#/$GROUP/${percentEncoded(route.name)}"
        is Route.Account       -> {
            // Param keys and values are percent-encoded, but the account name is written as it is.
            val q = if (route.params.isEmpty()) "" else "?" + route.params.entries.joinToString("&") { "${percentEncoded(it.key)}=${percentEncoded(it.value)}" }
            "#/${route.name}$q"
        }
    }
}
