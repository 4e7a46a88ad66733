/*
 * Holds a source and a name as one value with data-class equality.
 */
package com.dratetor.gen2.ui.components

data class TwoFactorReason(val source: String, val name: String)
