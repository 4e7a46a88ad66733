package com.dratetor.gen2.ui.data

// One field-level difference: the field with its old and new value.
data class AuditChange(
    val field: String,
    val oldValue: String?,
    val newValue: String?,
)
