package com.dratetor.gen2.ui.data

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Puts [rootEntity] records ahead of the rest. */
private class RootEntityFirst(private val rootEntity: String) : Comparator<AuditRecord> {
    /**
     * Arguments are swapped: false sorts before true, so matching records come first.
     */
    override fun compare(a: AuditRecord, b: AuditRecord) =
        compareValues(b.entity == rootEntity, a.entity == rootEntity)
}
