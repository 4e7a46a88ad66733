package com.dratetor.gen2.ui.data

// One audit record; [via] is optional.
data class AuditRecord(
    val pid: String,
    val tstamp: String,
    val txn: String,
    val action: String,
    val entity: String,
    val refPid: String,
    val actor: String,
    val actorKind: String,
    val changes: List<AuditChange>,
    val via: String? = null,
)
