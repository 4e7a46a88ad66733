/*
 * Immutable value class that groups a relation name and a field name with a string value.
 */
package com.dratetor.gen2.ui.composite

data class TenantRef(
    val relation: String,
    val field: String,
    val value: String,
)
