/*
 * Pairs a field with an argument name and type, a tenant-code flag, and ordering and filter maps.
 */
package com.dratetor.gen2.ui.sphere

data class SpherePaged(val field: String, val argName: String, val argType: String, val requiresTenantCode: Boolean, val orderBy: Map<String, String>, val filterBy: Map<String, String>)
