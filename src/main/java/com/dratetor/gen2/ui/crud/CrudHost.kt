package com.dratetor.gen2.ui.crud

/**
 * Host context for CRUD actions and navigation policy.
 */
class CrudHost(
    val canOpen: (String) -> Boolean,
    val openRow: (model: String, id: String) -> Unit,
    val canCreate: (EntitySpec) -> Boolean,
)
