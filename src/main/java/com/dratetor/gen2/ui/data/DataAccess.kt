package com.dratetor.gen2.ui.data

/**
 * Data-access gating for a savefile: which checkpoints it holds and whether it
 * keeps a change history.
 */
class DataAccess(
    /** Is checkpoint [tag] held on this savefile? */
    val holds: (tag: String) -> Boolean,
    /** Does this file keep a change history? */
    val historyKept: Boolean,
) {
    /** History is kept and every history checkpoint is held. */
    val canViewHistory: Boolean get() = historyKept && HISTORY_CHECKPOINTS.all(holds)

    /** May an entity's section offer its Viewing history action? */
    fun offersHistory(entity: String): Boolean = canViewHistory && audited(entity)
}
