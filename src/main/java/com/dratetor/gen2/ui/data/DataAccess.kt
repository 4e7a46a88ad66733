package com.dratetor.gen2.ui.data

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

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

/** The checkpoints reading a change history needs: the audit headers and their lines. */
val HISTORY_CHECKPOINTS: List<String> = listOf("AUDIT_HEADER_READ", "AUDIT_LINE_READ")

/**
 * Whether saves of [entity] leave an audit trail. Every entity does except the audit records
 * themselves, which are the trail.
 */
fun audited(entity: String): Boolean = entity != "AuditHeader" && entity != "AuditLine"

/** The data-access gating of the signed-in savefile; null outside a session. */
val LocalDataAccess: ProvidableCompositionLocal<DataAccess?> = staticCompositionLocalOf { null }
