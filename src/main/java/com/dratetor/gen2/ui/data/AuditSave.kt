package com.dratetor.gen2.ui.data

// One save transaction together with the records it owns.
data class AuditSave(
    val txn: String,
    val tstamp: String,
    val actor: String,
    val actorKind: String,
    val own: List<AuditRecord>,
    val via: String? = null,
)
