/*
 * Data key pairing a nullable pid with an edit flag that defaults to false.
 */
package com.dratetor.gen2.ui.crud

data class RowKey(val pid: String?, val edit: Boolean = false)
