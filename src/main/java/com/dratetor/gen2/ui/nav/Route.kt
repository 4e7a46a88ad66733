package com.dratetor.gen2.ui.nav

/**
 * A typed location. The string form is a URL hash:
 *   #/                          Home page
 *   #/<Entity>                  a list screen
 *   #/<Entity>/<pid>            an edit form  ("new" = create form)
 *   #/screen/<name>             a visual screen
 *   #/screen/<name>/<pid>       a screen row's edit form
 *   #/menu/<group>              a menu group's landing page
 */
sealed interface Route {
    data object Home : Route
    /** [doc] null = the legal index; else a document by name. */
    data class Legal(val doc: String? = null) : Route
    data class List(val entity: String) : Route
    data class Row(val entity: String, val pid: String?) : Route
    data class Screen(val name: String) : Route
    /** pid null = a NEW row; [from]/[fromId] is a (possibly absent) parent to create under. */
    data class ScreenRow(val name: String, val pid: String?, val from: String? = null, val fromId: String? = null) : Route
    data class Group(val name: String) : Route
    /** Account screens: signin/signup/verify/forgot/reset/accept-invite/confirm-email. */
    data class Account(val name: String, val params: Map<String, String> = emptyMap()) : Route {
        fun param(name: String): String = params[name].orEmpty()
    }
}
