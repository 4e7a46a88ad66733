package com.dratetor.gen2.ui.dashboards.board

/**
 * The last answers of this session, each kept by its key; the layout is kept
 * by the screen it was saved for, its panels copied without their answers.
 * A change of owner clears both.
 */
internal object BoardAnswers {
    private var owner: String? = null
    private val kept = mutableMapOf<String, List<BoardPanel>>()
    private val layouts = mutableMapOf<String, List<BoardPanel>>()
    /** The answer kept under [key], if any. */
    fun get(who: String?, key: String): List<BoardPanel>? = mine(who).let { kept[key] }

    /** The last layout saved for a screen, panels copied without their answers. */
    fun layout(who: String?, screen: String): List<BoardPanel>? =
        mine(who).let { layouts[screen] }

    /** Keeps what a fetch brought by its key, and its layout by the screen it shows on. */
    fun put(who: String?, screen: String, key: String, panels: List<BoardPanel>) {
        mine(who)
        kept[key] = panels
        // Data and error are nulled so the saved layout keeps where panels sit, not what they
        // showed.
        layouts[screen] = panels.map { it.copy(data = null, error = null) }
    }

    /**
     * Any other caller, null included, empties both maps and takes ownership, so one owner's
     * answers never reach the next.
     */
    private fun mine(who: String?): Unit {
        if (who != owner) {
            kept.clear()
            layouts.clear()
            owner = who
        }
    }
}
